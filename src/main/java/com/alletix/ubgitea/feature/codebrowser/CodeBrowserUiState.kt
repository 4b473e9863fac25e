/*
 * Models the code browser's screen as a sealed set of states: idle, loading, a directory listing,
 * an opened file, an unsupported entry type or an error. Each non-idle state carries the target
 * and repository path it refers to, and Loading and Error keep a file flag so the extension below
 * can tell file states from directory ones.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.model.TreeEntryType
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import java.util.Collections

sealed interface CodeBrowserUiState {
    data object Idle : CodeBrowserUiState

    data class Loading(
        val target: CodeBrowserTarget,
        val path: RepositoryPath,
        val isFile: Boolean,
        val loadedEntries: Int? = null,
        val totalEntries: Int? = null,
    ) : CodeBrowserUiState {
        /**
         * Null when the total is unknown or zero; otherwise the loaded count is clamped to
         * 0..total and the division truncates, so 150 of 400 gives 37, within 0..100. The Long
         * multiply guards against Int overflow.
         */
        val percent: Int?
            get() = totalEntries
                ?.takeIf { it > 0 }
                ?.let { total ->
                    ((loadedEntries ?: 0).coerceIn(0, total) * 100L / total).toInt()
                }
    }

    class Directory(
        val target: CodeBrowserTarget,
        val path: RepositoryPath,
        entries: List<TreeEntry>,
    ) : CodeBrowserUiState {
        /**
         * Copies before wrapping, so later changes to the caller's list never show in this state.
         */
        val entries: List<TreeEntry> = Collections.unmodifiableList(entries.toList())
    }

    /**
     * The tree default is built once from siblingEntries, so copy() with new siblingEntries keeps
     * the old tree unless a tree is passed too.
     */
    data class File(
        val target: CodeBrowserTarget,
        val path: RepositoryPath,
        val content: ContentClassification,
        val siblingImagePaths: List<RepositoryPath> = emptyList(),
        val siblingEntries: List<TreeEntry> = emptyList(),
        val counterpartPath: RepositoryPath? = null,
        val counterpart: CounterpartUiState = CounterpartUiState.NotLoaded,
        val focusSymbol: String? = null,
        val tree: FileTree = FileTree(CodeBrowserNavigation.parent(path), siblingEntries),
    ) : CodeBrowserUiState

    data class UnsupportedEntry(
        val target: CodeBrowserTarget,
        val path: RepositoryPath,
        val type: TreeEntryType,
    ) : CodeBrowserUiState

    data class Error(
        val target: CodeBrowserTarget,
        val path: RepositoryPath,
        val type: CodeBrowserError,
        val isFile: Boolean,
    ) : CodeBrowserUiState
}

/** True while one file is being opened, shown or failed to open: the file viewer then takes the whole screen. */
val CodeBrowserUiState.isFileLevel: Boolean
    get() = when (this) {
        is CodeBrowserUiState.File -> true
        is CodeBrowserUiState.Loading -> isFile
        is CodeBrowserUiState.Error -> isFile
        else -> false
    }
