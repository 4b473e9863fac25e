/*
 * Returns the extras from the given producer when it exists and yields non-null, otherwise the
 * activity's default creation extras.
 */
package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CodeWorkbenchViewModelExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
