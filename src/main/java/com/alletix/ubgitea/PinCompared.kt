/*
 * Two-argument callback that pins the given compared file to the given side by forwarding both
 * values to the workbench view model.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import com.alletix.ubgitea.feature.compare.CompareSide
import com.alletix.ubgitea.feature.compare.ComparedFile

private class PinCompared(
    private val viewModel: CodeWorkbenchViewModel
) : (ComparedFile, CompareSide) -> Unit {
    override fun invoke(file: ComparedFile, side: CompareSide) {
        viewModel.pin(file, side)
    }
}
