/*
 * Exposes HistoryViewModel's backToList as a no-argument function object, recording the method's
 * name and JVM signature for equality and reflection.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class BackToListReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "backToList", "backToList()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).backToList()
}
