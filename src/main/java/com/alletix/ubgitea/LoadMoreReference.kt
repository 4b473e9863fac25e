/*
 * Turns a HomeViewModel into a no-argument callback that calls loadMore; the arity of 0 given to
 * the base matches the empty signature.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.home.HomeViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadMoreReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "loadMore", "loadMore()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HomeViewModel).loadMore()
}
