/*
 * Function object that forwards each TreeEntry it receives, unchanged, to viewModel.openEntry,
 * keeping no state of its own.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel

private class CodeBrowserOpenEntry(private val viewModel: CodeBrowserViewModel) : (TreeEntry) -> Unit {
    override fun invoke(entry: TreeEntry) {
        viewModel.openEntry(entry)
    }
}
