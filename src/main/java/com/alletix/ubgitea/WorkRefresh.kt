/*
 * Wraps WorkViewModel.refresh in a no-argument function value usable as a callback.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.work.WorkViewModel

private class WorkRefresh(
    private val viewModel: WorkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
