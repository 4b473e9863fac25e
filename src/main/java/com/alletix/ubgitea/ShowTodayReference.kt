/*
 * Lets HomeViewModel.showToday be passed as a function of one ActivityCategory.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.feature.home.HomeViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowTodayReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, HomeViewModel::class.java, "showToday", "showToday(Lcom/alletix/ubgitea/domain/activity/ActivityCategory;)V", 0), Function1<ActivityCategory, Any?> {
    /**
     * The category is forwarded unchanged; the receiver is held as Any and cast here, so a
     * mismatched receiver throws ClassCastException on invocation.
     */
    override fun invoke(p0: ActivityCategory) {
        (receiver as HomeViewModel).showToday(p0)
    }
}
