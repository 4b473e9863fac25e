/*
 * Lets HistoryViewModel.openCommit be passed as a function taking one CommitSummary.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenCommitReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, HistoryViewModel::class.java, "openCommit", "openCommit(Lcom/alletix/ubgitea/domain/model/CommitSummary;)V", 0), Function1<CommitSummary, Any?> {
    /**
     * The summary is handed over unchanged; because the receiver is stored as Any, a receiver of
     * the wrong type fails only when this runs.
     */
    override fun invoke(p0: CommitSummary) {
        (receiver as HistoryViewModel).openCommit(p0)
    }
}
