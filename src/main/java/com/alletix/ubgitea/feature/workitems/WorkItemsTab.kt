/*
 * Names the two tabs the work items screen switches between: issues and pull requests.
 */
package com.alletix.ubgitea.feature.workitems

enum class WorkItemsTab {
    ISSUES,
    PULL_REQUESTS
}
