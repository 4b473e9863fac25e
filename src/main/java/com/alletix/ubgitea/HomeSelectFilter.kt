/*
 * Function object passing its nullable ActivityCategory, null included, straight to
 * viewModel.selectFilter on each call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.feature.home.HomeViewModel

private class HomeSelectFilter(private val viewModel: HomeViewModel) : (ActivityCategory?) -> Unit {
    override fun invoke(category: ActivityCategory?) {
        viewModel.selectFilter(category)
    }
}
