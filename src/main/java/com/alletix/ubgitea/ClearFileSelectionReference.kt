/*
 * Wraps a HistoryViewModel so clearFileSelection can be passed around as a no-argument function;
 * the receiver is cast on each call, so another type throws ClassCastException.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearFileSelectionReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "clearFileSelection", "clearFileSelection()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).clearFileSelection()
}
