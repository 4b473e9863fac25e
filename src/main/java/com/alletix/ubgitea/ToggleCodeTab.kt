/*
 * One-argument callback that passes a saved code tab to the workbench view model's toggleTab.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import com.alletix.ubgitea.feature.compare.SavedCodeTab

private class ToggleCodeTab(
    private val viewModel: CodeWorkbenchViewModel
) : (SavedCodeTab) -> Unit {
    override fun invoke(tab: SavedCodeTab) {
        viewModel.toggleTab(tab)
    }
}
