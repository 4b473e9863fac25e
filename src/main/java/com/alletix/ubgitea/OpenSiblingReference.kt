/*
 * Exposes CodeBrowserViewModel.openSibling as a two-argument function of a RepositoryPath and a
 * nullable String.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The recorded signature names the JVM method with a suffix and lists two String parameters rather
 * than a RepositoryPath.
 */
private class OpenSiblingReference(
    receiver: Any,
) : FunctionReferenceImpl(2, receiver, CodeBrowserViewModel::class.java, "openSibling", "openSibling-SAzAnr0(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<RepositoryPath, String?, Any?> {
    override fun invoke(p0: RepositoryPath, p1: String?) {
        (receiver as CodeBrowserViewModel).openSibling(p0, p1)
    }
}
