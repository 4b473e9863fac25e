/*
 * Calls cancelInstall on the held update view model whenever this callback is invoked.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class CancelUpdateInstall3(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelInstall()
    }
}
