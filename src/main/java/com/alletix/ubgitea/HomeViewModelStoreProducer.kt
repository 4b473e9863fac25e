/*
 * Returns the activity's view model store, so created view models are kept in the activity's
 * scope.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class HomeViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
