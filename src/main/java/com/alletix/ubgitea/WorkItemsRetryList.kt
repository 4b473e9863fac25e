/*
 * No-argument function object; every invocation calls viewModel.retryList and returns nothing.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsRetryList(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryList()
    }
}
