/*
 * No-argument function object, visible only in this file; each invocation calls
 * viewModel.showPullRequests once.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsShowPullRequests(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showPullRequests()
    }
}
