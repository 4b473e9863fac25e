/*
 * Function object that forwards each IssueSummary it receives, unchanged, to viewModel.openIssue,
 * keeping no state of its own.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.workitems.IssueSummary
import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsOpenIssue(private val viewModel: WorkItemsViewModel) : (IssueSummary) -> Unit {
    override fun invoke(issue: IssueSummary) {
        viewModel.openIssue(issue)
    }
}
