/*
 * Lets HistoryViewModel.retryList serve as a no-argument function, with the receiver kept as Any
 * and cast on each call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryListReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "retryList", "retryList()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).retryList()
}
