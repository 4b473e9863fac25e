package com.alletix.ubgitea.feature.codebrowser

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.model.TreeEntryType
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import com.alletix.ubgitea.feature.codebrowser.content.SourceContentClassifier
import com.alletix.ubgitea.feature.codebrowser.content.counterpartOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coordinates repository browsing and publishes it as [CodeBrowserUiState].
 *
 * API calls never run on the caller thread. Coroutine cancellation always propagates.
 * Only the newest navigation operation may publish a result.
 */
class CodeBrowserViewModel(
    internal val browser: GiteaRepositoryBrowser,
    internal val classifier: SourceContentClassifier = SourceContentClassifier(10_000_000, 200_000, 10_000),
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    internal val mutableState = MutableStateFlow<CodeBrowserUiState>(CodeBrowserUiState.Idle)
    val state: StateFlow<CodeBrowserUiState> = mutableState.asStateFlow()

    private var operation: Job? = null
    private var counterpartOperation: Job? = null
    private val folderOperations = mutableMapOf<RepositoryPath, Job>()

    // Remembers the most recently shown files, dropping the oldest beyond RECENT_FILES.
    private val recentFiles =
        object : LinkedHashMap<Pair<CodeBrowserTarget, RepositoryPath>, CodeBrowserUiState.File>() {
            // Eviction follows insertion order, so the seventh distinct file evicts the first.
            // Reading a cached copy does not delay its eviction.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<Pair<CodeBrowserTarget, RepositoryPath>, CodeBrowserUiState.File>?,
            ): Boolean = size > RECENT_FILES
        }

    /** Opens the repository root listing for the target. */
    fun open(target: CodeBrowserTarget) {
        loadDirectory(target = target, path = RepositoryPath.root)
    }

    /** Opens a file by path, reusing a recently shown copy when one exists. */
    fun openFile(target: CodeBrowserTarget, path: RepositoryPath) {
        // Reopening the shown file keeps its state, including focus and expanded folders, instead
        // of reloading it.
        if (mutableState.value.let { it is CodeBrowserUiState.File && it.target == target && it.path == path }) return
        // A cached copy is published directly, so pending navigation and counterpart jobs are
        // cancelled first; otherwise they could overwrite it.
        recentFiles[target to path]?.let { cached ->
            operation?.cancel()
            counterpartOperation?.cancel()
            mutableState.value = cached
            return
        }
        startOperation {
            counterpartOperation?.cancel()
            // viewModelScope runs on the main immediate dispatcher, so Loading is published before
            // this call returns when it is made on the main thread.
            mutableState.value = CodeBrowserUiState.Loading(target, path, isFile = true)
            try {
                val (content, siblingEntries) = withContext(defaultDispatcher) {
                    val classification = classifier.classify(
                        browser.getFile(target.repository, target.ref, path).content,
                        path,
                    )
                    // A failed sibling listing yields an empty list rather than failing the file.
                    // A failed readFile still fails the whole load.
                    classification to listFolderOrNothing(target, CodeBrowserNavigation.parent(path))
                }
                publishFile(
                    target = target,
                    path = path,
                    content = content,
                    siblingEntries = siblingEntries,
                )
            } catch (failure: Throwable) {
                publishFailure(target, path, failure, isFile = true)
            }
        }
    }

    /** Opens a tree entry: directories are listed, files loaded, symlinks and submodules reported as unsupported. */
    fun openEntry(entry: TreeEntry) {
        val target = currentTarget() ?: return
        when (entry.type) {
            TreeEntryType.DIRECTORY -> loadDirectory(target, entry.path)
            TreeEntryType.FILE -> loadFile(target, entry.path, currentSiblingEntries())
            TreeEntryType.SYMLINK,
            TreeEntryType.SUBMODULE -> {
            // The pending navigation is cancelled so its result cannot replace this state.
            operation?.cancel()
            mutableState.value = CodeBrowserUiState.UnsupportedEntry(
                target = target,
                path = entry.path,
                type = entry.type,
            )
        }
        }
    }

    /** Moves to a neighbouring sibling image; does nothing past either end. */
    fun navigateImage(delta: Int) {
        val current = mutableState.value as? CodeBrowserUiState.File ?: return
        val images = current.siblingImagePaths
        // The index is -1 when the shown file is not among the sibling images.
        val index = images.indexOf(current.path)
        if (index == -1) return
        val target = index + delta
        // With images [a, b, c] and b shown, delta 1 opens c, while delta 2 is out of range and
        // does nothing.
        if (target !in images.indices) return
        // Passing the current tree keeps the expanded folders while paging through images.
        loadFile(current.target, images[target], current.siblingEntries, tree = current.tree)
    }

    /**
     * Opens another file of the current tree and hands it the symbol to focus.
     * Opening the file that is already shown does nothing.
     */
    fun openSibling(path: RepositoryPath, focusSymbol: String? = null) {
        val current = mutableState.value as? CodeBrowserUiState.File ?: return
        if (path == current.path) return
        // Sibling entries come from the tree when it holds the parent folder, otherwise from the
        // current file's siblings.
        val inTree = current.tree.entriesOf(CodeBrowserNavigation.parent(path))
        loadFile(current.target, path, inTree ?: current.siblingEntries, focusSymbol, current.tree)
    }

    /**
     * Expands a folder in the open file's tree, or collapses it when already
     * expanded. A running lookup for the folder is cancelled either way; a
     * finished lookup is applied only while the folder is still shown as loading,
     * so a folder collapsed meanwhile never resurfaces.
     */
    fun toggleFolder(folder: RepositoryPath) {
        val current = mutableState.value as? CodeBrowserUiState.File ?: return
        // Any running lookup is dropped before deciding between collapse and expand, so a stale
        // lookup cannot finish after this toggle.
        folderOperations.remove(folder)?.cancel()
        if (folder in current.tree.folders) {
            mutableState.value = current.copy(tree = current.tree.without(folder))
            return
        }
        // The folder is marked Loading before the job starts, and the job's result is checked
        // against that marker.
        mutableState.value = current.copy(tree = current.tree.with(folder, FolderUiState.Loading))
        folderOperations[folder] = viewModelScope.launch {
            val state = try {
                FolderUiState.Loaded(withContext(defaultDispatcher) { listFolder(current.target, folder) })
            } catch (failure: Throwable) {
                if (failure is CancellationException) throw failure
                FolderUiState.Failed
            }
            val latest = mutableState.value as? CodeBrowserUiState.File ?: return@launch
            // The result lands only while the folder is still marked Loading. A folder collapsed
            // or re-expanded meanwhile keeps its newer state.
            if (latest.tree.folders[folder] == FolderUiState.Loading) {
                mutableState.value = latest.copy(tree = latest.tree.with(folder, state))
            }
        }
    }

    /**
     * Loads the current file's counterpart on demand. The result is applied only
     * while the same file and counterpart are still shown.
     */
    fun loadCounterpart() {
        val current = mutableState.value as? CodeBrowserUiState.File ?: return
        val path = current.counterpartPath ?: return
        // Loading or Loaded blocks a second request. A Failed or not-yet-requested counterpart may
        // be requested again.
        if (current.counterpart is CounterpartUiState.Loading || current.counterpart is CounterpartUiState.Loaded) return
        mutableState.value = current.copy(counterpart = CounterpartUiState.Loading)
        counterpartOperation?.cancel()
        counterpartOperation = viewModelScope.launch {
            val state = try {
                CounterpartUiState.Loaded(withContext(defaultDispatcher) {
                    classifier.classify(
                        browser.getFile(current.target.repository, current.target.ref, path).content,
                        path,
                    )
                })
            } catch (failure: Throwable) {
                if (failure is CancellationException) throw failure
                CounterpartUiState.Failed
            }
            val latest = mutableState.value as? CodeBrowserUiState.File ?: return@launch
            // A finished counterpart applies only if the same file and counterpart path are still
            // shown, so it never attaches to a file opened since.
            if (latest.path == current.path && latest.counterpartPath == path) {
                mutableState.value = latest.copy(counterpart = state)
            }
        }
    }

    /** Lists the directory chosen from the breadcrumb. */
    fun openBreadcrumb(path: RepositoryPath) {
        val target = currentTarget() ?: return
        loadDirectory(target, path)
    }

    /** Retries the exact navigation which produced the current failure. */
    fun retry() {
        val failure = mutableState.value as? CodeBrowserUiState.Error ?: return
        // A retried file is loaded with no sibling entries, focus symbol or tree, so its tree
        // starts from an empty listing.
        if (failure.isFile) loadFile(failure.target, failure.path)
        else loadDirectory(failure.target, failure.path)
    }

    /**
     * Moves to the parent directory.
     *
     * Returns false when nothing is open or the repository root is shown.
     */
    fun navigateUp(): Boolean {
        val target = currentTarget() ?: return false
        // Idle maps to root, but currentTarget has already returned for Idle.
        val path = currentPath()
        if (path.isRoot) return false
        loadDirectory(target, CodeBrowserNavigation.parent(path))
        return true
    }

    /** Cancels all running work and returns to the idle state. */
    fun close() {
        // Clearing operation leaves nothing for a later startOperation to cancel.
        operation?.cancel()
        operation = null
        counterpartOperation?.cancel()
        folderOperations.values.forEach { it.cancel() }
        folderOperations.clear()
        mutableState.value = CodeBrowserUiState.Idle
    }

    /**
     * Loading, error, unsupported and idle states have no listing, so they give an empty list.
     */
    private fun currentSiblingEntries(): List<TreeEntry> =
        when (val current = mutableState.value) {
            is CodeBrowserUiState.Directory -> current.entries
            is CodeBrowserUiState.File -> current.siblingEntries
            else -> emptyList()
        }

    private fun loadDirectory(target: CodeBrowserTarget, path: RepositoryPath) {
        startOperation {
            mutableState.value = CodeBrowserUiState.Loading(target, path, isFile = false)
            try {
                // Paging and sorting run on the default dispatcher.
                val entries = withContext(defaultDispatcher) {
                    // distinctBy keeps the first entry per path, which drops a repeat that shows
                    // up when pages shift between requests.
                    loadAllPages { page ->
                        browser.listTree(target.repository, target.ref, path, page, PAGE_SIZE)
                    }.distinctBy(TreeEntry::path).sortedWith(LISTING_ORDER)
                }
                mutableState.value = CodeBrowserUiState.Directory(target, path, entries)
            } catch (failure: Throwable) {
                publishFailure(target, path, failure, isFile = false)
            }
        }
    }

    private fun loadFile(
        target: CodeBrowserTarget,
        path: RepositoryPath,
        siblingEntries: List<TreeEntry> = emptyList(),
        focusSymbol: String? = null,
        tree: FileTree? = null,
    ) {
        startOperation {
            // A counterpart load belongs to the file being left.
            counterpartOperation?.cancel()
            mutableState.value = CodeBrowserUiState.Loading(target, path, isFile = true)
            try {
                val content = withContext(defaultDispatcher) {
                    classifier.classify(browser.getFile(target.repository, target.ref, path).content, path)
                }
                publishFile(target, path, content, siblingEntries, focusSymbol, tree)
            } catch (failure: Throwable) {
                publishFailure(target, path, failure, isFile = true)
            }
        }
    }

    /**
     * Publishes a resolved file, keeping an already-open tree. Files opened
     * without a tree establish one from their sibling entries. The published
     * file is remembered so that reopening it skips the load.
     */
    private fun publishFile(
        target: CodeBrowserTarget,
        path: RepositoryPath,
        content: ContentClassification,
        siblingEntries: List<TreeEntry>,
        focusSymbol: String? = null,
        tree: FileTree? = null,
    ) {
        val filePaths = siblingEntries
            .filter { it.type == TreeEntryType.FILE }
            .map { it.path }
        val imagePaths = filePaths.filter { it.value.hasImageExtension() }
        val counterpart = counterpartOf(path, filePaths)
        // An existing tree is carried over. Otherwise a new one is rooted at the file's parent
        // with its siblings.
        val explorationTree = tree?.settled()
            ?: FileTree(CodeBrowserNavigation.parent(path), siblingEntries)
        val published = CodeBrowserUiState.File(
            target = target,
            path = path,
            content = content,
            siblingImagePaths = imagePaths,
            siblingEntries = siblingEntries,
            counterpartPath = counterpart,
            focusSymbol = focusSymbol,
            tree = explorationTree,
        )
        // The copy with the focus symbol is shown now, while the cache keeps a copy without it.
        mutableState.value = published
        // The remembered copy drops the focus symbol, so a recalled file opens without it.
        recentFiles[target to path] = published.copy(focusSymbol = null)
    }

    private fun publishFailure(
        target: CodeBrowserTarget,
        path: RepositoryPath,
        failure: Throwable,
        isFile: Boolean,
    ) {
        // Rethrowing cancellation keeps a superseded operation from replacing the newer
        // operation's state with an error. The kotlinx cancellation exception is this same JVM
        // type, so the check catches it.
        if (failure is CancellationException) throw failure
        mutableState.value = CodeBrowserUiState.Error(
            target = target,
            path = path,
            type = failure.toCodeBrowserError(),
            isFile = isFile,
        )
    }

    /**
     * Cancelling the previous job makes its pending withContext throw on resume, so only the
     * newest navigation reaches its publish step.
     */
    private fun startOperation(block: suspend () -> Unit) {
        operation?.cancel()
        operation = viewModelScope.launch { block() }
    }

    internal suspend fun <T> loadAllPages(loader: suspend (Int) -> Page<T>): List<T> {
        val result = mutableListOf<T>()
        var nextPage = 1
        var pages = 0
        while (true) {
            // This allows at most MAX_PAGES loader calls, 100 × 100 = 10,000 entries. A 101st page
            // request throws, so a server that always reports a next page cannot loop forever.
            if (pages++ >= MAX_PAGES) throw ApiFailure.InvalidResponse()
            val page = loader(nextPage)
            result += page.items
            nextPage = page.nextPage ?: break
        }
        // The caller receives a read-only copy rather than the list being filled.
        return result.toList()
    }

    /**
     * Lists a folder's children without duplicates and in listing order, or
     * nothing at all when the lookup fails.
     */
    internal suspend fun listFolderOrNothing(target: CodeBrowserTarget, folder: RepositoryPath): List<TreeEntry> =
        try {
            listFolder(target, folder)
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            emptyList()
        }

    /** Lists a folder's children without duplicates and in listing order; a failed lookup throws. */
    private suspend fun listFolder(target: CodeBrowserTarget, folder: RepositoryPath): List<TreeEntry> =
        loadAllPages { page ->
            browser.listTree(target.repository, target.ref, folder, page, PAGE_SIZE)
        }.distinctBy(TreeEntry::path).sortedWith(LISTING_ORDER)

    private fun currentTarget(): CodeBrowserTarget? = when (val current = mutableState.value) {
        CodeBrowserUiState.Idle -> null
        is CodeBrowserUiState.Loading -> current.target
        is CodeBrowserUiState.Directory -> current.target
        is CodeBrowserUiState.File -> current.target
        is CodeBrowserUiState.UnsupportedEntry -> current.target
        is CodeBrowserUiState.Error -> current.target
    }

    private fun currentPath(): RepositoryPath = when (val current = mutableState.value) {
        CodeBrowserUiState.Idle -> RepositoryPath.root
        is CodeBrowserUiState.Loading -> current.path
        is CodeBrowserUiState.Directory -> current.path
        is CodeBrowserUiState.File -> current.path
        is CodeBrowserUiState.UnsupportedEntry -> current.path
        is CodeBrowserUiState.Error -> current.path
    }

    internal companion object {
        const val PAGE_SIZE: Int = 100
        const val MAX_PAGES: Int = 100
        const val RECENT_FILES: Int = 6
        /**
         * false sorts before true, so directories come first, then names compared
         * case-insensitively.
         */
        val LISTING_ORDER = compareBy<TreeEntry> { it.type != TreeEntryType.DIRECTORY }
            .thenBy { it.name.lowercase() }
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // require throws IllegalArgumentException for any other ViewModel class, which keeps
            // the unchecked cast below from producing the wrong type.
            require(modelClass.isAssignableFrom(CodeBrowserViewModel::class.java))
            val config = UBGiteaOAuthDefaults.config
            return CodeBrowserViewModel(
                GiteaRepositoryBrowserApi(
                    config = config,
                    transport = OkHttpTransport(),
                    tokenProvider = AuthSession.tokenProvider(application),
                    reactiveAuthRetryEnabled = {
                        AppSettingsSession.store(application)
                            .isReactiveAuthRetryEnabled()
                    },
                ),
            ) as T
        }
    }
}
