/*
 * Store producer for the repository list view model, returning the activity's own view model
 * store.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class RepositoryListViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
