/*
 * Builds a page fetcher for one folder. Given a page index, it lists that page of the tree at the
 * current file's repository and ref, using the view model's fixed page size. folderEntriesLoader
 * passes it to loadAllPages.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.TreeEntry

internal fun folderEntriesPageLoader(
    viewModel: CodeBrowserViewModel,
    current: CodeBrowserUiState.File,
    folder: RepositoryPath,
): suspend (Int) -> Page<TreeEntry> = { pageIndex ->
    viewModel.browser.listTree(
        current.target.repository,
        current.target.ref,
        folder,
        pageIndex,
        CodeBrowserViewModel.PAGE_SIZE,
    )
}
