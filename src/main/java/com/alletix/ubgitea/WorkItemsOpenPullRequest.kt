/*
 * Function object that forwards each PullRequestSummary it receives, unchanged, to
 * viewModel.openPullRequest, keeping no state of its own.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.workitems.PullRequestSummary
import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsOpenPullRequest(private val viewModel: WorkItemsViewModel) : (PullRequestSummary) -> Unit {
    override fun invoke(pullRequest: PullRequestSummary) {
        viewModel.openPullRequest(pullRequest)
    }
}
