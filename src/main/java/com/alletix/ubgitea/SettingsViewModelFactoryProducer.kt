/*
 * Hands back the activity's default view model provider factory each time the settings view model
 * asks for one.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class SettingsViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
