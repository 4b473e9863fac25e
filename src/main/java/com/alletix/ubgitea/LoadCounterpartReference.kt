/*
 * Binds a CodeBrowserViewModel to a no-argument function that triggers loadCounterpart; the
 * receiver is held as Any and cast back on every invocation.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadCounterpartReference(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, CodeBrowserViewModel::class.java, "loadCounterpart", "loadCounterpart()V", 0), Function0<Any?> {
    override fun invoke(): Unit = (receiver as CodeBrowserViewModel).loadCounterpart()
}
