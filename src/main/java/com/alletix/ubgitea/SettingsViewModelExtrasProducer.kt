/*
 * Produces creation extras for the settings view model, using the caller's producer when it is
 * non-null and the activity's defaults otherwise.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class SettingsViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
