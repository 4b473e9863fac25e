/*
 * No-argument function object; every invocation calls viewModel.nextPage and returns nothing.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsNextPage(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.nextPage()
    }
}
