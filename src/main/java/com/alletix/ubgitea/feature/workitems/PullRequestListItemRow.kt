/*
 * Draws one row of the pull request list from an untyped item list and the screen's UI state. It
 * picks a glyph from the pull request's state, passes its fields to WorkItemRow, and sends clicks
 * to the selection callback.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.workitems.PullRequestState
import com.alletix.ubgitea.domain.workitems.PullRequestSummary

class PullRequestListItemRow(
    private val items: List<Any?>,
    private val state: WorkItemsUiState,
    private val onPullRequestSelected: (PullRequestSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry drawn as a pull request row must be a PullRequestSummary, or the cast
        // throws.
        val pullRequest = items[index] as PullRequestSummary
        // The state must be the PullRequestList variant, or the cast throws.
        val listState = state as WorkItemsUiState.PullRequestList
        WorkItemRow(
            glyphRes = if (pullRequest.state == PullRequestState.MERGED) {
                R.drawable.ic_ub_merge
            } else {
                R.drawable.ic_ub_pull_request
            },
            activityTone = tone(pullRequest.state),
            number = pullRequest.number,
            title = pullRequest.title,
            stateLabel = stringResource(pullRequest.state.labelResource),
            author = pullRequest.author.label(),
            updatedAtEpochMillis = pullRequest.updatedAtEpochMillis,
            commentCount = pullRequest.commentCount,
            isFirst = index == 0,
            isLast = index == listState.items.lastIndex,
            onClick = { onPullRequestSelected(pullRequest) },
        )
    }
}
