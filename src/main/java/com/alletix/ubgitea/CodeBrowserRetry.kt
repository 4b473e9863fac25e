/*
 * No-argument function object; every invocation calls viewModel.retry and keeps no other state.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel

private class CodeBrowserRetry(private val viewModel: CodeBrowserViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
