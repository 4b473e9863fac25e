/*
 * Callback that clears the workbench pin by forwarding each call to clearPin.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel

private class ClearPin(
    private val viewModel: CodeWorkbenchViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearPin()
    }
}
