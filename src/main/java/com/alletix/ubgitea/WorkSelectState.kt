/*
 * Adapts WorkViewModel.selectState to a (WorkStateFilter) -> Unit, passing each received filter
 * through unchanged.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.workitems.WorkStateFilter
import com.alletix.ubgitea.feature.work.WorkViewModel

private class WorkSelectState(
    private val viewModel: WorkViewModel,
) : (WorkStateFilter) -> Unit {
    override fun invoke(filter: WorkStateFilter) {
        viewModel.selectState(filter)
    }
}
