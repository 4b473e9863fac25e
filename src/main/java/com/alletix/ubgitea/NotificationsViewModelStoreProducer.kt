/*
 * Store producer returning the activity's viewModelStore, which holds the created view models for
 * the activity.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class NotificationsViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
