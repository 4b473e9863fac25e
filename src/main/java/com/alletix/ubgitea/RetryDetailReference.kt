/*
 * Exposes HistoryViewModel.retryDetail as a no-argument callback; invoking it casts the Any
 * receiver back to HistoryViewModel before the call.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryDetailReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "retryDetail", "retryDetail()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).retryDetail()
}
