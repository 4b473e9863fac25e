/*
 * Drives the history screen through one StateFlow. It loads pages of commits through the browser,
 * then a commit's detail and, after that, its patch through the history repository. Two job slots
 * are shared by all the actions: operation holds the list or detail load, and patchJob holds the
 * patch load. Each new load cancels the earlier jobs, so a slow old result cannot overwrite newer
 * state. Most actions first cast the current state and return early when it is not the kind they
 * need. The calls therefore only take effect in order: open, then openCommit, then openFileDiff
 * once the patch has loaded. Failures become Error states tagged LIST or DETAIL, which the retry
 * actions read.
 */
package com.alletix.ubgitea.feature.history

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.history.GiteaHistoryApi
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.history.CommitDetail
import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.domain.history.HistoryRepository
import com.alletix.ubgitea.domain.history.UnifiedDiffParser
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each listed ApiFailure subtype maps to its own kind. Any other IOException counts as OFFLINE,
 * and everything else counts as SERVER. For example, a plain IOException thrown by the transport
 * yields OFFLINE, while an IllegalStateException yields SERVER.
 */
fun Throwable.toHistoryError(): HistoryError = when (this) {
    is ApiFailure.AuthenticationExpired -> HistoryError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> HistoryError.PERMISSION_DENIED
    is ApiFailure.NotFound -> HistoryError.NOT_FOUND
    is ApiFailure.Conflict -> HistoryError.CONFLICT
    is ApiFailure.Unprocessable -> HistoryError.UNPROCESSABLE
    is ApiFailure.Network -> HistoryError.OFFLINE
    else -> if (this is IOException) HistoryError.OFFLINE else HistoryError.SERVER
}

class HistoryViewModel(
    private val browser: GiteaRepositoryBrowser,
    private val history: HistoryRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow<HistoryUiState>(HistoryUiState.Idle)
    val state: StateFlow<HistoryUiState> = mutableState.asStateFlow()
    /**
     * Holds the running list or detail load. It is cancelled before a replacement starts, so only
     * one of these loads runs at a time.
     */
    private var operation: Job? = null
    private var patchJob: Job? = null

    fun open(target: HistoryTarget, path: RepositoryPath = RepositoryPath.root) {
        loadPage(target, path, requestedPage = 1)
    }

    fun nextPage() {
        val current = mutableState.value as? HistoryUiState.CommitList ?: return
        // From page 2 with hasNextPage set, this loads page 3. On the last page it does nothing.
        if (!current.hasNextPage) return
        loadPage(current.target, current.path, current.page + 1)
    }

    fun previousPage() {
        val current = mutableState.value as? HistoryUiState.CommitList ?: return
        if (current.page <= 1) return
        loadPage(current.target, current.path, current.page - 1)
    }

    fun retryList() {
        val current = mutableState.value as? HistoryUiState.Error ?: return
        if (current.context == HistoryErrorContext.LIST) {
            // Error keeps no path, so a retry reloads page 1 of the whole repository history
            // rather than the filtered list.
            loadPage(current.target, RepositoryPath.root, requestedPage = 1)
        }
    }

    fun openCommit(commit: CommitSummary) {
        // Works from any state except Idle, since every other state carries a target.
        val target = mutableState.value.currentTarget() ?: return
        cancelPatchJob()
        // The loading state is shown before the old job is cancelled. The old job rethrows its
        // cancellation and never writes a stale result.
        mutableState.value = HistoryUiState.CommitDetailLoading(target, commit)
        operation?.cancel()
        operation = viewModelScope.launch {
            try {
                val detail = history.getCommitDetail(target.repository, commit.id)
                mutableState.value = HistoryUiState.CommitDetailContent(
                    target = target,
                    commit = commit,
                    detail = detail,
                    patch = PatchUiState.Loading,
                )
                // The patch loads in its own job. The detail is already visible and shows
                // PatchUiState.Loading until that job replaces it.
                loadCommitPatch(target, commit)
            } catch (error: Throwable) {
                // Cancellation is rethrown so that a superseded load ends quietly instead of
                // publishing an Error over the newer state.
                if (error is CancellationException) throw error
                mutableState.value = HistoryUiState.Error(
                    target = target,
                    type = error.toHistoryError(),
                    context = HistoryErrorContext.DETAIL,
                    failedCommit = commit,
                )
            }
        }
    }

    fun retryDetail() {
        val current = mutableState.value as? HistoryUiState.Error ?: return
        if (current.context != HistoryErrorContext.DETAIL) return
        val commit = current.failedCommit
        if (commit != null) {
            openCommit(commit)
        } else {
            retryList()
        }
    }

    fun retryPatch() {
        val content = mutableState.value as? HistoryUiState.CommitDetailContent ?: return
        // Restarts only the patch load. The shown content keeps its current patch status until the
        // new result arrives.
        loadCommitPatch(content.target, content.commit)
    }

    fun openFileDiff(file: FileChange) {
        val content = mutableState.value as? HistoryUiState.CommitDetailContent ?: return
        val patch = content.patch as? PatchUiState.Loaded ?: return
        // Both rows and entries are cut from the one full patch text by file path. When the patch
        // is still loading or has failed, the early return above leaves the state unchanged.
        val rows = UnifiedDiffParser.parseFile(patch.text, file.path)
        val entries = UnifiedDiffParser.parseFileEntries(patch.text, file.path)
        mutableState.value = content.withSelectedFile(
            HistoryUiState.SelectedFileDiff(
                file = file,
                rows = rows,
                entries = entries,
                isTruncated = patch.isTruncated,
            ),
        )
    }

    fun openAdjacentFileDiff(delta: Int) {
        val content = mutableState.value as? HistoryUiState.CommitDetailContent ?: return
        val selectedFile = content.selectedFile ?: return
        // indexOfFirst gives -1 when the selected path is not in the list.
        val index = content.files.indexOfFirst { it.path == selectedFile.file.path }
        // With 5 files and the 3rd selected (index 2), a delta of 1 opens index 3. At either end,
        // getOrNull yields null and the call returns. The takeIf stops index -1 with a delta of 1
        // from opening the first file.
        val adjacentFile = content.files.getOrNull(index + delta)?.takeIf { index >= 0 }
            ?: return
        openFileDiff(adjacentFile)
    }

    fun clearFileSelection() {
        val content = mutableState.value as? HistoryUiState.CommitDetailContent ?: return
        mutableState.value = content.withSelectedFile(null)
    }

    /**
     * Both jobs are cancelled before the target is read, so even a call from Idle stops pending
     * work.
     */
    fun backToList() {
        cancelPatchJob()
        operation?.cancel()
        val target = mutableState.value.currentTarget() ?: return
        loadPage(target, RepositoryPath.root, requestedPage = 1)
    }

    /**
     * Returning to Idle makes currentTarget yield null, so openCommit and backToList do nothing
     * until open is called again.
     */
    fun close() {
        operation?.cancel()
        cancelPatchJob()
        mutableState.value = HistoryUiState.Idle
    }

    private fun loadPage(target: HistoryTarget, path: RepositoryPath, requestedPage: Int) {
        cancelPatchJob()
        operation?.cancel()
        mutableState.value = HistoryUiState.Loading(target, path)
        operation = viewModelScope.launch {
            try {
                // A root path sends no filter, so the page covers every commit on the ref.
                val pathFilter = if (path.isRoot) null else path
                val page = browser.listCommits(
                    target.repository,
                    target.ref,
                    pathFilter,
                    requestedPage,
                    PAGE_SIZE,
                )
                mutableState.value = HistoryUiState.CommitList(
                    target = target,
                    path = path,
                    commits = page.items,
                    page = requestedPage,
                    hasNextPage = page.nextPage != null,
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                mutableState.value = HistoryUiState.Error(
                    target = target,
                    type = error.toHistoryError(),
                    context = HistoryErrorContext.LIST,
                )
            }
        }
    }

    private fun loadCommitPatch(target: HistoryTarget, commit: CommitSummary) {
        patchJob?.cancel()
        patchJob = viewModelScope.launch {
            try {
                val patch = history.getCommitPatch(target.repository, commit.id)
                // Drop the result if another commit is shown by now.
                val latest = mutableState.value as? HistoryUiState.CommitDetailContent ?: return@launch
                if (latest.commit.id != commit.id) return@launch
                // A fresh detail is built from the latest state because the old one is private.
                // The new content has no selectedFile, so a file diff opened meanwhile is closed.
                val updatedDetail = CommitDetail(
                    summary = latest.commit,
                    files = latest.files,
                )
                val updatedPatch = PatchUiState.Loaded(
                    text = patch.text,
                    isTruncated = patch.isTruncated,
                )
                mutableState.value = HistoryUiState.CommitDetailContent(
                    target = latest.target,
                    commit = latest.commit,
                    detail = updatedDetail,
                    patch = updatedPatch,
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // The same checks as on success apply, so a failure for a commit that is no longer
                // shown changes nothing.
                val latest = mutableState.value as? HistoryUiState.CommitDetailContent ?: return@launch
                if (latest.commit.id != commit.id) return@launch
                val updatedDetail = CommitDetail(
                    summary = latest.commit,
                    files = latest.files,
                )
                mutableState.value = HistoryUiState.CommitDetailContent(
                    target = latest.target,
                    commit = latest.commit,
                    detail = updatedDetail,
                    patch = PatchUiState.Failed,
                )
            }
        }
    }

    private fun cancelPatchJob() {
        patchJob?.cancel()
        patchJob = null
    }

    /**
     * The when covers every state, so adding a state to HistoryUiState forces a case here.
     */
    private fun HistoryUiState.currentTarget(): HistoryTarget? = when (this) {
        HistoryUiState.Idle -> null
        is HistoryUiState.Loading -> target
        is HistoryUiState.CommitList -> target
        is HistoryUiState.CommitDetailLoading -> target
        is HistoryUiState.CommitDetailContent -> target
        is HistoryUiState.Error -> target
    }

    /**
     * Builds both APIs with the same config, token provider and retry setting, each with its own
     * OkHttpTransport.
     */
    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other ViewModel class makes require throw IllegalArgumentException.
            require(modelClass.isAssignableFrom(HistoryViewModel::class.java))
            val tokenProvider = AuthSession.tokenProvider(application)
            // The lambda reads the setting from the store each time it is invoked, not once when
            // the factory runs.
            val reactiveAuthRetryEnabled = {
                AppSettingsSession.store(application).isReactiveAuthRetryEnabled()
            }
            return HistoryViewModel(
                browser = GiteaRepositoryBrowserApi(
                    config = UBGiteaOAuthDefaults.config,
                    transport = OkHttpTransport(),
                    tokenProvider = tokenProvider,
                    reactiveAuthRetryEnabled = reactiveAuthRetryEnabled,
                ),
                history = GiteaHistoryApi(
                    config = UBGiteaOAuthDefaults.config,
                    transport = OkHttpTransport(),
                    tokenProvider = tokenProvider,
                    reactiveAuthRetryEnabled = reactiveAuthRetryEnabled,
                ),
            ) as T
        }
    }

    private companion object {
        /**
         * The number of commits requested per list page.
         */
        const val PAGE_SIZE = 20
    }
}
