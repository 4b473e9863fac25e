/*
 * Selects issues, pull requests or both; WorkSearchQuery defaults to ALL.
 */
package com.alletix.ubgitea.domain.workitems

enum class WorkTypeFilter {
    ALL,
    ISSUES,
    PULL_REQUESTS,
}
