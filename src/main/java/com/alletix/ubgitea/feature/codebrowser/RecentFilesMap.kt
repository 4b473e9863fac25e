package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath

// Access-ordered map that drops the least recently used file once more than six are kept.
internal class RecentFilesMap :
    LinkedHashMap<Pair<CodeBrowserTarget, RepositoryPath>, CodeBrowserUiState.File>(8, 0.75f, true) {
    /**
     * Called after every insertion; returning true evicts exactly one entry, so the size settles
     * back at six.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Pair<CodeBrowserTarget, RepositoryPath>, CodeBrowserUiState.File>,
    ): Boolean = size > CodeBrowserViewModel.RECENT_FILES
}
