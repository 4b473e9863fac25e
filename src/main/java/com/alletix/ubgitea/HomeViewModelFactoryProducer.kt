/*
 * Supplies the activity's default view model factory each time it is invoked, acting as a factory
 * producer.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class HomeViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
