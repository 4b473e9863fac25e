/*
 * Lets WorkViewModel.selectScope be passed as a function of one WorkScope.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.feature.work.WorkViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectScopeReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, WorkViewModel::class.java, "selectScope", "selectScope(Lcom/alletix/ubgitea/domain/workitems/WorkScope;)V", 0), Function1<WorkScope, Any?> {
    /**
     * The scope is forwarded unchanged, and the receiver stored as Any is cast here, so a wrong
     * receiver fails only when this runs.
     */
    override fun invoke(p0: WorkScope) {
        (receiver as WorkViewModel).selectScope(p0)
    }
}
