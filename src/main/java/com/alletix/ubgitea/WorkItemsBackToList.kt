/*
 * No-argument function object; every invocation calls viewModel.backToList and returns nothing.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsBackToList(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToList()
    }
}
