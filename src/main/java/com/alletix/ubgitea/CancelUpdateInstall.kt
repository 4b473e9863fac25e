/*
 * Wraps cancelInstall on the update view model as a no-argument function object.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class CancelUpdateInstall(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelInstall()
    }
}
