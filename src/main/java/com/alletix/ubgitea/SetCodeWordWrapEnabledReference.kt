/*
 * Exposes SettingsViewModel.setCodeWordWrapEnabled as a function of one Boolean, forwarded
 * unchanged; the (Z)V signature records that argument as a primitive boolean.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.settings.SettingsViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetCodeWordWrapEnabledReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setCodeWordWrapEnabled", "setCodeWordWrapEnabled(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(p0: Boolean) {
        (receiver as SettingsViewModel).setCodeWordWrapEnabled(p0)
    }
}
