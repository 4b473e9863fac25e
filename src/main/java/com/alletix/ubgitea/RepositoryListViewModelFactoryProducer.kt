/*
 * Factory producer for the repository list view model, always handing back the activity's default
 * provider factory.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class RepositoryListViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
