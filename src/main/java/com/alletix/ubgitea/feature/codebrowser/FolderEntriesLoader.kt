/*
 * Builds a suspend task that fetches every page of a folder listing through
 * folderEntriesPageLoader. It drops entries with a duplicate path, keeping the first, and sorts
 * the rest by the view model's listing order.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import kotlinx.coroutines.CoroutineScope

internal fun folderEntriesLoader(
    viewModel: CodeBrowserViewModel,
    current: CodeBrowserUiState.File,
    folder: RepositoryPath,
): suspend CoroutineScope.() -> List<TreeEntry> = {
    viewModel.loadAllPages(folderEntriesPageLoader(viewModel, current, folder))
        .distinctBy { it.path }
        .sortedWith(CodeBrowserViewModel.LISTING_ORDER)
}
