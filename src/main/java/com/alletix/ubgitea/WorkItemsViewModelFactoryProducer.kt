/*
 * Factory producer that returns the activity's default view model provider factory for the work
 * items view model.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class WorkItemsViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
