/*
 * Factory producer that yields the activity's defaultViewModelProviderFactory on every call, with
 * no custom factory involved.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity

private class NotificationsViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
