/*
 * Turns a CodeWorkbenchViewModel into a no-argument function that calls closeCompare, with the
 * method name and signature given to the base to identify the target.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseCompareReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, CodeWorkbenchViewModel::class.java, "closeCompare", "closeCompare()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as CodeWorkbenchViewModel).closeCompare()
}
