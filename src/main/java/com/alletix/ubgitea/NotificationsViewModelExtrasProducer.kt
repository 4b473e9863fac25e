/*
 * Returns creation extras from the optional producer if one is given, and falls back to the
 * activity's default extras when it is null.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class NotificationsViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
