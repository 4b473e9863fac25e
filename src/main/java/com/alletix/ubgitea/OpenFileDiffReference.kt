/*
 * Lets HistoryViewModel.openFileDiff be passed around as a function of one FileChange.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.feature.history.HistoryViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenFileDiffReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, HistoryViewModel::class.java, "openFileDiff", "openFileDiff(Lcom/alletix/ubgitea/domain/history/FileChange;)V", 0), Function1<FileChange, Any?> {
    /**
     * The change is forwarded as given; the receiver stored as Any is cast here, so a mismatched
     * receiver throws ClassCastException on the first call.
     */
    override fun invoke(p0: FileChange) {
        (receiver as HistoryViewModel).openFileDiff(p0)
    }
}
