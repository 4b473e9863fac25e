/*
 * Open or closed filter for searches; WorkSearchQuery defaults to OPEN.
 */
package com.alletix.ubgitea.domain.workitems

enum class WorkStateFilter {
    OPEN,
    CLOSED,
}
