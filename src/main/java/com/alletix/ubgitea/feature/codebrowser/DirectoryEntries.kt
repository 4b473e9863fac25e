package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry

/**
 * Loads all pages of a directory listing, publishing loading progress while more pages follow, and returns the
 * entries without duplicate paths in listing order.
 */
internal suspend fun CodeBrowserViewModel.directoryEntries(
    target: CodeBrowserTarget,
    path: RepositoryPath,
): List<TreeEntry> {
    var loaded = 0
    return loadAllPages { pageNumber ->
        val page = browser.listTree(target.repository, target.ref, path, pageNumber, CodeBrowserViewModel.PAGE_SIZE)
        // Running count across pages; two full pages of 100 give 200.
        loaded += page.items.size
        // Progress is published only when the total is known and more pages follow, so the final
        // page publishes nothing.
        page.totalCount?.takeIf { page.nextPage != null }?.let { total ->
            mutableState.value = CodeBrowserUiState.Loading(target, path, false, loaded, total)
        }
        page
    }
        .distinctBy { it.path }
        .sortedWith(CodeBrowserViewModel.LISTING_ORDER)
}
