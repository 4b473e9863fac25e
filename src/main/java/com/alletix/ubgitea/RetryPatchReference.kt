/*
 * Turns a HistoryViewModel into a no-argument function that calls retryPatch, with its name and
 * ()V signature describing the target.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryPatchReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "retryPatch", "retryPatch()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).retryPatch()
}
