/*
 * Supplies HistoryViewModel.nextPage as a no-argument function value; invoke returns Unit, which
 * satisfies the Any? result that Function0 declares.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class NextPageReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "nextPage", "nextPage()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HistoryViewModel).nextPage()
}
