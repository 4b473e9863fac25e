/*
 * Lets SettingsViewModel.setCodeFontSizeSp be passed as a function of one Int, which invoke
 * forwards as given; the (I)V signature records it as a primitive int.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.settings.SettingsViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetCodeFontSizeSpReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setCodeFontSizeSp", "setCodeFontSizeSp(I)V", 0), Function1<Int, Any?> {
    override fun invoke(p0: Int) {
        (receiver as SettingsViewModel).setCodeFontSizeSp(p0)
    }
}
