/*
 * Owns the workbench state: saved tabs that are persisted through the settings store, the pinned
 * file, a commit-file fetch and the current comparison. pin stores a file and its side.
 * compareWith then pairs that file with another one, placed by the pinned side, and start splits
 * both texts into lines and builds the rows off the main thread. useCommitFile fetches and
 * classifies a file at a commit, then either pins it or compares it. The class keeps one fetch job
 * and one compare job, and starting either kind cancels the earlier one.
 */
package com.alletix.ubgitea.feature.compare

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.core.settings.AppSettingsStore
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import com.alletix.ubgitea.feature.codebrowser.content.SourceContentClassifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splits on newlines and strips one trailing carriage return per line. For example, "a\r\nb" gives
 * ["a", "b"], "a\n" gives ["a", ""], and an empty string gives one empty line.
 */
internal fun String.toLines(): List<String> = split("\n").map { it.removeSuffix("\r") }

internal class CodeWorkbenchViewModel(
    private val browser: GiteaRepositoryBrowser,
    private val settings: AppSettingsStore,
    private val classifier: SourceContentClassifier =
        SourceContentClassifier(2_000_000, 400_000, 20_000),
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
    /**
     * Saved tabs are read from settings at construction. Entries that fail to decode are dropped,
     * and at most MAX_TABS are kept.
     */
    private val mutableState = MutableStateFlow(
        CodeWorkbenchState(
            tabs = settings.savedCodeTabs().mapNotNull { SavedCodeTab.decodeOrNull(it) }.take(MAX_TABS),
        ),
    )

    public val state: StateFlow<CodeWorkbenchState> = mutableState.asStateFlow()

    /**
     * Holds the latest commit-file fetch. A new fetch or clearPin cancels it, so only one result
     * can land.
     */
    private var fetchJob: Job? = null
    /**
     * Holds the latest comparison. start and closeCompare cancel it, so an older result never
     * overwrites newer state.
     */
    private var compareJob: Job? = null

    /**
     * Membership uses equals. Removal is checked first, so a full list can still shrink. With 5
     * tabs saved, a sixth only posts TABS_FULL and the list stays as it was.
     */
    public fun toggleTab(tab: SavedCodeTab) {
        val current = mutableState.value.tabs
        if (tab in current) {
            saveTabs(current - tab)
            return
        }
        if (current.size >= MAX_TABS) {
            mutableState.update { it.copy(message = WorkbenchMessage.TABS_FULL) }
            return
        }
        saveTabs(current + tab)
    }

    /**
     * Removes the first equal entry and saves the list again.
     */
    public fun removeTab(tab: SavedCodeTab) = saveTabs(mutableState.value.tabs - tab)

    /**
     * Replaces any earlier pin and leaves fetching and the comparison untouched.
     */
    public fun pin(file: ComparedFile, side: CompareSide) {
        mutableState.update { it.copy(pending = PendingCompare(file, side)) }
    }

    /**
     * Cancelling first means a fetch already in flight cannot pin or compare after the pin is
     * cleared.
     */
    public fun clearPin() {
        fetchJob?.cancel()
        mutableState.update { it.copy(pending = null, fetching = false) }
    }

    public fun compareWith(file: ComparedFile) {
        // Does nothing when no file is pinned, and that includes a commit file fetched with a null
        // side.
        val pending = mutableState.value.pending ?: return
        // Sameness is judged by repository, ref label and path, not by text. Comparing with the
        // pinned file itself only posts SAME_FILE, and the pin stays.
        if (pending.file.isSameFileAs(file)) {
            mutableState.update { it.copy(message = WorkbenchMessage.SAME_FILE) }
            return
        }
        // The pinned file keeps its side. For example, a file pinned as RIGHT goes right, and the
        // new file goes left.
        val (left, right) = if (pending.side == CompareSide.LEFT) pending.file to file else file to pending.file
        mutableState.update { it.copy(pending = null) }
        start(left, right)
    }

    public fun useCommitFile(
        repository: RepositoryCoordinates,
        commitId: String,
        shortId: String,
        path: String,
        side: CompareSide?,
    ) {
        // A newer request cancels the older fetch, so only the latest result is applied.
        fetchJob?.cancel()
        mutableState.update { it.copy(fetching = true) }
        fetchJob = viewModelScope.launch {
            // Any failure other than cancellation is reported as an unavailable file.
            val classified = try {
                withContext(defaultDispatcher) {
                    val repositoryPath = RepositoryPath.of(path)
                    // The full commit id is used as the ref, and the short id becomes the file's
                    // ref label below.
                    val file = browser.getFile(repository, RepositoryRef.of(commitId), repositoryPath)
                    classifier.classify(file.content, repositoryPath)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown, so a cancelled fetch posts no message and leaves
                // fetching to whoever cancelled it.
                if (e is CancellationException) throw e
                null
            }
            // Fetching is cleared before the outcome is checked, so the spinner stops whether the
            // file is used, rejected or unavailable.
            mutableState.update { it.copy(fetching = false) }
            if (classified == null) {
                mutableState.update { it.copy(message = WorkbenchMessage.FILE_UNAVAILABLE) }
                return@launch
            }
            if (classified !is ContentClassification.Text) {
                mutableState.update { it.copy(message = WorkbenchMessage.FILE_NOT_TEXT) }
                return@launch
            }
            // The short id is stored as refLabel, so isSameFileAs compares commit files by their
            // short ids.
            val next = ComparedFile(
                repository,
                shortId,
                path,
                classified.renderedText,
                classified.isTruncated,
            )
            // A side means the fetched file is pinned. No side means it is compared against the
            // current pin.
            if (side != null) {
                pin(next, side)
            } else {
                compareWith(next)
            }
        }
    }

    public fun swapSides() {
        // Only a ready comparison can be swapped, and the rows are recomputed with the files
        // reversed.
        val session = (mutableState.value.compare as? CompareUiState.Ready)?.session ?: return
        start(session.right, session.left)
    }

    public fun closeCompare() {
        // Cancelling keeps a running comparison from replacing None with Ready afterwards.
        compareJob?.cancel()
        mutableState.update { it.copy(compare = CompareUiState.None) }
    }

    public fun messageShown() = mutableState.update { it.copy(message = null) }

    private fun start(left: ComparedFile, right: ComparedFile) {
        compareJob?.cancel()
        // Working is set at once with both files, before any computation starts.
        mutableState.update { it.copy(compare = CompareUiState.Working(left, right)) }
        compareJob = viewModelScope.launch {
            // If the job is cancelled here, the Ready update below is never reached.
            val session = withContext(defaultDispatcher) {
                val leftLines = left.text.toLines()
                val rightLines = right.text.toLines()
                CompareSession(left, right, leftLines, rightLines, compareLines(leftLines, rightLines))
            }
            mutableState.update { it.copy(compare = CompareUiState.Ready(session)) }
        }
    }

    /**
     * State and settings are written together, so the stored order matches the order shown.
     */
    private fun saveTabs(tabs: List<SavedCodeTab>) {
        mutableState.update { it.copy(tabs = tabs) }
        settings.setSavedCodeTabs(tabs.map { it.encode() })
    }

    public class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other class fails require with IllegalArgumentException.
            require(modelClass.isAssignableFrom(CodeWorkbenchViewModel::class.java))
            val settings = AppSettingsSession.store(application)
            // The retry flag is read from settings each time the browser invokes the lambda.
            val browser = GiteaRepositoryBrowserApi(
                config = UBGiteaOAuthDefaults.config,
                transport = OkHttpTransport(),
                tokenProvider = AuthSession.tokenProvider(application),
                reactiveAuthRetryEnabled = { settings.isReactiveAuthRetryEnabled() },
            )
            @Suppress("UNCHECKED_CAST")
            return CodeWorkbenchViewModel(browser, settings) as T
        }
    }

    private companion object {
        /**
         * This cap applies both when saved tabs are loaded and when a tab is added.
         */
        const val MAX_TABS = 5
    }
}
