package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry

/**
 * One row of the flattened tree: either an entry, or a note that an expanded folder has nothing
 * to offer in its place.
 */
internal sealed interface FileTreeRow {
    val depth: Int

    data class Entry(val entry: TreeEntry, override val depth: Int, val isOpen: Boolean) : FileTreeRow

    /**
     * folder is the expanded folder's path, and depth sits one level below that folder's row.
     */
    data class Note(val folder: RepositoryPath, override val depth: Int, val note: FolderNote) : FileTreeRow
}
