/*
 * Fetches and classifies a file while the listing of its parent folder loads at the same time, and
 * returns both once each has finished.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads and classifies a file while its parent folder listing loads in parallel.
 */
internal suspend fun CodeBrowserViewModel.openFileContent(
    target: CodeBrowserTarget,
    path: RepositoryPath,
): Pair<ContentClassification, List<TreeEntry>> = coroutineScope {
    // Started before the file fetch so that both requests overlap; inside coroutineScope, a
    // failure in either one cancels the other.
    val listing = async { listFolderOrNothing(target, CodeBrowserNavigation.parent(path)) }
    val classification = classifyFile(target, path)
    classification to listing.await()
}
