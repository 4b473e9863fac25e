/*
 * Forwards each invocation to dismissPrompt on the held update view model.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class DismissUpdatePrompt2(
    private val viewModel: AppUpdateViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissPrompt()
    }
}
