/*
 * Two-value open or closed status used by both IssueSummary and IssueDetail.
 */
package com.alletix.ubgitea.domain.workitems

enum class IssueState {
    OPEN,
    CLOSED,
}
