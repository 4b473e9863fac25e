/*
 * Unlike IssueState, it has MERGED as a third state kept separate from CLOSED.
 */
package com.alletix.ubgitea.domain.workitems

enum class PullRequestState {
    OPEN,
    CLOSED,
    MERGED,
}
