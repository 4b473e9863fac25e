/*
 * Adapts a HomeViewModel into a no-argument function calling refresh, carrying name and signature
 * that identify the target method.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.home.HomeViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, HomeViewModel::class.java, "refresh", "refresh()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as HomeViewModel).refresh()
}
