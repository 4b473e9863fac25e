/*
 * No-argument function object; each invocation calls viewModel.checkNow and returns nothing.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.update.AppUpdateViewModel

private class AppUpdateCheckNow(private val viewModel: AppUpdateViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkNow()
    }
}
