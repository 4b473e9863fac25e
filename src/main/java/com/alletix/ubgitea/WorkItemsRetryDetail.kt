/*
 * No-argument function object, visible only in this file; each invocation calls
 * viewModel.retryDetail once.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsRetryDetail(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryDetail()
    }
}
