/*
 * Models each screen of the commit history feature as one sealed state: idle, a list page loading
 * or loaded, an error tied to the list or to one commit, and a commit's detail with its patch
 * status and an optional file diff. The states that hold lists copy their input into unmodifiable
 * lists, so later changes to the caller's list never reach the state. CommitList,
 * CommitDetailContent and SelectedFileDiff are plain classes, so they compare by identity. Each
 * new instance therefore counts as a change when it is assigned to a StateFlow.
 */
package com.alletix.ubgitea.feature.history

import com.alletix.ubgitea.domain.history.CommitDetail
import com.alletix.ubgitea.domain.history.DiffEntry
import com.alletix.ubgitea.domain.history.DiffRow
import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryPath
import java.util.Collections

sealed interface HistoryUiState {
    data object Idle : HistoryUiState

    data class Loading(val target: HistoryTarget, val path: RepositoryPath) : HistoryUiState

    class CommitList(
        val target: HistoryTarget,
        val path: RepositoryPath,
        commits: List<CommitSummary>,
        val page: Int,
        val hasNextPage: Boolean,
    ) : HistoryUiState {
        val commits: List<CommitSummary> = Collections.unmodifiableList(commits.toList())
    }

    data class Error(
        val target: HistoryTarget,
        val type: HistoryError,
        val context: HistoryErrorContext,
        val failedCommit: CommitSummary? = null,
    ) : HistoryUiState

    data class CommitDetailLoading(
        val target: HistoryTarget,
        val commit: CommitSummary,
    ) : HistoryUiState

    /**
     * The detail itself stays private. Only its file list is exposed, and withSelectedFile passes
     * the detail on unchanged, so the commit, patch and files are kept while only the selection
     * changes.
     */
    class CommitDetailContent(
        val target: HistoryTarget,
        val commit: CommitSummary,
        private val detail: CommitDetail,
        val patch: PatchUiState,
        val selectedFile: SelectedFileDiff? = null,
    ) : HistoryUiState {
        val files: List<FileChange> = Collections.unmodifiableList(detail.files.toList())

        fun withSelectedFile(selectedFile: SelectedFileDiff?): CommitDetailContent = CommitDetailContent(
            target = target,
            commit = commit,
            detail = detail,
            patch = patch,
            selectedFile = selectedFile,
        )
    }

    class SelectedFileDiff(
        val file: FileChange,
        rows: List<DiffRow>,
        val isTruncated: Boolean,
        entries: List<DiffEntry> = emptyList(),
    ) {
        val rows: List<DiffRow> = Collections.unmodifiableList(rows.toList())
        val entries: List<DiffEntry> = Collections.unmodifiableList(entries.toList())
    }
}

/** True while a commit's file is selected: its diff then takes the whole screen. */
val HistoryUiState.showsFileDiff: Boolean
    get() = this is HistoryUiState.CommitDetailContent && selectedFile != null
