/*
 * Wraps dismissPrompt on the update view model as a no-argument callback object.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class DismissUpdatePrompt(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPrompt()
    }
}
