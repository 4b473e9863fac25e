/*
 * Function object forwarding the Boolean it receives to viewModel.setTodayOnly, unchanged, on each
 * call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.home.HomeViewModel

private class HomeSetTodayOnly(private val viewModel: HomeViewModel) : (Boolean) -> Unit {
    override fun invoke(todayOnly: Boolean) {
        viewModel.setTodayOnly(todayOnly)
    }
}
