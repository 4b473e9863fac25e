/*
 * Draws one row of the issue list from an untyped item list and the screen's UI state. It passes
 * the issue's fields to WorkItemRow, marks whether the row is first or last, and sends clicks to
 * the selection callback.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.workitems.IssueSummary

class IssueListItemRow(
    private val items: List<Any?>,
    private val state: WorkItemsUiState,
    private val onIssueSelected: (IssueSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry drawn as an issue row must be an IssueSummary, or the cast throws.
        val issue = items[index] as IssueSummary
        // The state must be the IssueList variant; its own items set the last index, so with three
        // items only index 2 gets isLast.
        val listState = state as WorkItemsUiState.IssueList
        WorkItemRow(
            glyphRes = R.drawable.ic_ub_issue,
            activityTone = tone(issue.state),
            number = issue.number,
            title = issue.title,
            stateLabel = stringResource(issue.state.labelResource),
            author = issue.author.label(),
            updatedAtEpochMillis = issue.updatedAtEpochMillis,
            commentCount = issue.commentCount,
            isFirst = index == 0,
            isLast = index == listState.items.lastIndex,
            onClick = { onIssueSelected(issue) },
        )
    }
}
