/*
 * Adapts WorkViewModel.selectType to a (WorkTypeFilter) -> Unit, passing each received filter
 * through unchanged.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.workitems.WorkTypeFilter
import com.alletix.ubgitea.feature.work.WorkViewModel

private class WorkSelectType(
    private val viewModel: WorkViewModel,
) : (WorkTypeFilter) -> Unit {
    override fun invoke(filter: WorkTypeFilter) {
        viewModel.selectType(filter)
    }
}
