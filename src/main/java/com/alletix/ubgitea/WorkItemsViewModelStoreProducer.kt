/*
 * Store producer that gives the work items view model the activity's view model store, scoping it
 * to the activity.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class WorkItemsViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
