/*
 * No-argument function object, visible only in this file; each invocation calls
 * viewModel.previousPage once.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsPreviousPage(private val viewModel: WorkItemsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previousPage()
    }
}
