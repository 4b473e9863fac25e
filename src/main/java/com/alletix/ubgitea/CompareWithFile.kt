/*
 * One-argument callback that passes the given compared file straight to the workbench view model's
 * compareWith.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import com.alletix.ubgitea.feature.compare.ComparedFile

private class CompareWithFile(
    private val viewModel: CodeWorkbenchViewModel
) : (ComparedFile) -> Unit {
    override fun invoke(file: ComparedFile) {
        viewModel.compareWith(file)
    }
}
