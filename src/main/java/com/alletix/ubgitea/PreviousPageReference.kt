/*
 * Wraps a HistoryViewModel so previousPage can be handed out as a no-argument function, casting
 * the stored receiver whenever it is invoked.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PreviousPageReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "previousPage", "previousPage()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).previousPage()
}
