/*
 * Returns the activity's default view model provider factory whenever the factory for the work
 * view model is requested.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class WorkViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
