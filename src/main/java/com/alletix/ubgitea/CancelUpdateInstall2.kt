/*
 * Function object that forwards each invocation to cancelInstall on the update view model.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class CancelUpdateInstall2(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelInstall()
    }
}
