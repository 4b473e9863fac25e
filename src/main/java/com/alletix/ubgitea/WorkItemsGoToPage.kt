/*
 * Function object that forwards its Int page argument, with no range check here, to
 * viewModel.goToPage.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel

private class WorkItemsGoToPage(private val viewModel: WorkItemsViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.goToPage(page)
    }
}
