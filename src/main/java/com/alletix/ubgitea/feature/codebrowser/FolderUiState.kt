package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.TreeEntry

/** What is known about a directory other than the one at the root, which is in [FileTree.entries]. */
sealed interface FolderUiState {
    /**
     * The folder stays shown as open while pending, until settled drops it.
     */
    data object Loading : FolderUiState

    data object Failed : FolderUiState

    data class Loaded(val entries: List<TreeEntry>) : FolderUiState
}
