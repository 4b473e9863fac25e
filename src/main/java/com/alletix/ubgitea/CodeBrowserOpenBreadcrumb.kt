/*
 * Function object taking a RepositoryPath and handing it unchanged to viewModel.openBreadcrumb,
 * usable wherever a (RepositoryPath) -> Unit is expected.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel

private class CodeBrowserOpenBreadcrumb(private val viewModel: CodeBrowserViewModel) : (RepositoryPath) -> Unit {
    override fun invoke(path: RepositoryPath) {
        viewModel.openBreadcrumb(path)
    }
}
