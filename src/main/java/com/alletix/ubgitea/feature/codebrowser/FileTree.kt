package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry

/**
 * The root listing plus every opened directory, keyed by its path, with its entries or its load state.
 * A folder counts as expanded exactly when it has an entry in [folders]; [with] and [without] open
 * and close one, and [settled] drops any still in [FolderUiState.Loading].
 */
data class FileTree(
    val root: RepositoryPath,
    val entries: List<TreeEntry>,
    val folders: Map<RepositoryPath, FolderUiState> = emptyMap(),
) {
    /**
     * Only the root always answers; an unopened, loading or failed folder yields null.
     */
    fun entriesOf(directory: RepositoryPath): List<TreeEntry>? =
        when (directory) {
            root -> entries
            else -> (folders[directory] as? FolderUiState.Loaded)?.entries
        }

    fun with(
        folder: RepositoryPath,
        state: FolderUiState,
    ): FileTree = copy(folders = folders + (folder to state))

    /**
     * Closing a folder also drops every folder beneath it, and the added slash keeps a sibling
     * like "a/bc" open when "a/b" closes.
     */
    fun without(folder: RepositoryPath): FileTree =
        copy(
            folders =
                folders.filterKeys { path ->
                    path != folder && !path.value.startsWith(folder.value + "/")
                },
        )

    /**
     * Keeps loaded and failed folders open, but a pending folder ends up closed.
     */
    fun settled(): FileTree = copy(folders = folders.filterValues { it != FolderUiState.Loading })
}
