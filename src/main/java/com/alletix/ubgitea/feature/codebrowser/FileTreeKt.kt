@file:JvmName("FileTreeKt")

package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.model.TreeEntryType

/** The rows to draw, in order, with every expanded folder's children beneath it. */
internal fun FileTree.rows(): List<FileTreeRow> =
    buildList {
        addRows(this@rows, entries, depth = 0)
    }

private fun MutableList<FileTreeRow>.addRows(
    tree: FileTree,
    entries: List<TreeEntry>,
    depth: Int,
) {
    for (entry in entries) {
        // Only directories are looked up, so a file row is never drawn as open.
        val state =
            entry.takeIf { it.type == TreeEntryType.DIRECTORY }
                ?.let { tree.folders[it.path] }
        add(FileTreeRow.Entry(entry, depth, isOpen = state != null))
        when (state) {
            null -> Unit
            FolderUiState.Loading -> add(FileTreeRow.Note(entry.path, depth + 1, FolderNote.LOADING))
            FolderUiState.Failed -> add(FileTreeRow.Note(entry.path, depth + 1, FolderNote.FAILED))
            is FolderUiState.Loaded ->
                when {
                    // An empty folder gets a note rather than nothing, so opening it visibly
                    // changes the list.
                    state.entries.isEmpty() -> add(FileTreeRow.Note(entry.path, depth + 1, FolderNote.EMPTY))
                    // A loaded folder at MAX_TREE_DEPTH still shows as open, but its children are
                    // not listed, which bounds the recursion.
                    depth >= MAX_TREE_DEPTH -> Unit
                    else -> addRows(tree, state.entries, depth + 1)
                }
        }
    }
}

/** Deepest level whose expanded folders still list their children; below it nothing more is added. */
private const val MAX_TREE_DEPTH: Int = 32
