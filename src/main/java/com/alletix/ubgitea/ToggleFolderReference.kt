/*
 * Lets CodeBrowserViewModel.toggleFolder be passed as a function of one RepositoryPath.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The recorded signature names the JVM method with a suffix and a single String parameter, not
 * RepositoryPath, which is why it differs from the Kotlin declaration.
 */
private class ToggleFolderReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, CodeBrowserViewModel::class.java, "toggleFolder", "toggleFolder-BmLoueM(Ljava/lang/String;)V", 0), Function1<RepositoryPath, Any?> {
    override fun invoke(p0: RepositoryPath) {
        (receiver as CodeBrowserViewModel).toggleFolder(p0)
    }
}
