/*
 * Returns the activity's view model store as the place where the settings view model is kept.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class SettingsViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
