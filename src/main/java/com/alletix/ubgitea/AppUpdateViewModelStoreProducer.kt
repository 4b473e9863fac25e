/*
 * Gives the activity's ViewModelStore, so any ViewModel it holds lives as long as that activity.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AppUpdateViewModelStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
