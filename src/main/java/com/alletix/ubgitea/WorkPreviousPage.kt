/*
 * Wraps WorkViewModel.previousPage in a no-argument function value usable as a callback.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.work.WorkViewModel

private class WorkPreviousPage(
    private val viewModel: WorkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.previousPage()
    }
}
