/*
 * Models every screen state of the work-items feature as one closed set, so a `when` over it must
 * handle each case. List, empty and error states carry the repository target and tab, detail
 * states carry the item number, and content states hold their lists as read-only copies. The view
 * model publishes one of these at a time through its state flow.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.workitems.CommentSummary
import com.alletix.ubgitea.domain.workitems.IssueDetail
import com.alletix.ubgitea.domain.workitems.IssueSummary
import com.alletix.ubgitea.domain.workitems.PullRequestDetail
import com.alletix.ubgitea.domain.workitems.PullRequestSummary
import com.alletix.ubgitea.domain.workitems.ReviewSummary

import java.util.Collections

sealed interface WorkItemsUiState {
    data object Idle : WorkItemsUiState

    /**
     * Being a data class, two Loading values with the same target and tab are equal, so a
     * StateFlow already holding one does not re-emit when an equal one is assigned.
     */
    data class Loading(
        val target: WorkItemsTarget,
        val tab: WorkItemsTab,
    ) : WorkItemsUiState

    /**
     * A plain class rather than a data class, so equality is by reference and each new instance
     * counts as a new state.
     */
    class IssueList(
        val target: WorkItemsTarget,
        items: List<IssueSummary>,
        val page: Int,
        val hasNextPage: Boolean,
        val totalPages: Int? = null,
    ) : WorkItemsUiState {
        /**
         * toList copies the caller's list first, so later changes to that list cannot show up
         * here, and the wrapper rejects mutation through items.
         */
        val items: List<IssueSummary> = Collections.unmodifiableList(items.toList())
    }

    class PullRequestList(
        val target: WorkItemsTarget,
        items: List<PullRequestSummary>,
        val page: Int,
        val hasNextPage: Boolean,
        val totalPages: Int? = null,
    ) : WorkItemsUiState {
        val items: List<PullRequestSummary> = Collections.unmodifiableList(items.toList())
    }

    data class Empty(
        val target: WorkItemsTarget,
        val tab: WorkItemsTab,
    ) : WorkItemsUiState

    data class ListError(
        val target: WorkItemsTarget,
        val tab: WorkItemsTab,
        val type: WorkItemsError,
    ) : WorkItemsUiState

    data class IssueDetailLoading(
        val target: WorkItemsTarget,
        val number: Long,
    ) : WorkItemsUiState

    class IssueDetailContent(
        val target: WorkItemsTarget,
        val detail: IssueDetail,
        comments: List<CommentSummary>,
    ) : WorkItemsUiState {
        val comments: List<CommentSummary> = Collections.unmodifiableList(comments.toList())
    }

    data class PullRequestDetailLoading(
        val target: WorkItemsTarget,
        val number: Long,
    ) : WorkItemsUiState

    class PullRequestDetailContent(
        val target: WorkItemsTarget,
        val detail: PullRequestDetail,
        reviews: List<ReviewSummary>,
        comments: List<CommentSummary>,
    ) : WorkItemsUiState {
        val reviews: List<ReviewSummary> = Collections.unmodifiableList(reviews.toList())
        val comments: List<CommentSummary> = Collections.unmodifiableList(comments.toList())
    }

    data class DetailError(
        val target: WorkItemsTarget,
        val tab: WorkItemsTab,
        val number: Long,
        val type: WorkItemsError,
    ) : WorkItemsUiState
}
