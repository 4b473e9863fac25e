/*
 * Wraps a CodeWorkbenchViewModel so swapSides can be passed as a no-argument function, casting the
 * stored receiver on every call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SwapSidesReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, CodeWorkbenchViewModel::class.java, "swapSides", "swapSides()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as CodeWorkbenchViewModel).swapSides()
}
