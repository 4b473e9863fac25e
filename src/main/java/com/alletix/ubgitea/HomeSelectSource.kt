/*
 * Adapts a HomeViewModel into a (HomeSource) -> Unit that hands every received source to
 * selectSource unchanged.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.home.HomeSource
import com.alletix.ubgitea.feature.home.HomeViewModel

private class HomeSelectSource(
    private val viewModel: HomeViewModel,
) : (HomeSource) -> Unit {
    override fun invoke(source: HomeSource) {
        viewModel.selectSource(source)
    }
}
