/*
 * Lets HistoryViewModel.openAdjacentFileDiff be used as a one-argument function of Int.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenAdjacentFileDiffReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, HistoryViewModel::class.java, "openAdjacentFileDiff", "openAdjacentFileDiff(I)V", 0), Function1<Int, Any?> {
    /**
     * The Int passes through unchanged; the arity 1 and the (I)V signature describe that single
     * primitive parameter.
     */
    override fun invoke(p0: Int) {
        (receiver as HistoryViewModel).openAdjacentFileDiff(p0)
    }
}
