/*
 * Drives a repository-list screen: it runs OAuth sign-in through an external browser, restores a
 * stored session, and then shows all, starred or organization repositories five rows at a time,
 * plus the branches and tags of a chosen repository. Most user actions go through startOperation,
 * which cancels the previous operation before launching the next, so a new request replaces the
 * old one. Per-row branch lookups and favorite toggles run as separate coroutines that patch
 * whatever Content state is showing via updateRow. Full lists are fetched once per mode and
 * organization into in-memory snapshots and paged locally; the unfiltered list is also written to
 * a disk cache that is served when the network is offline. Session fields (activeAccountName,
 * hasAuthenticatedSession, knownRowBranches, repositoryContent) are reset together on
 * authentication expiry or logout.
 */
package com.alletix.ubgitea.feature.repositories

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.android.PendingAuthStore
import com.alletix.ubgitea.core.auth.android.PendingAuthTransactionStore
import com.alletix.ubgitea.core.auth.protocol.OAuthAuthorizationRequestFactory
import com.alletix.ubgitea.core.auth.protocol.OAuthCallbackValidator
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.auth.AuthApi
import com.alletix.ubgitea.data.auth.AuthenticationGateway
import com.alletix.ubgitea.data.auth.TokenVault
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.repositories.CachedRepositoryListDto
import com.alletix.ubgitea.data.repositories.FileRepositoryListCache
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.data.repositories.NoOpRepositoryListCache
import com.alletix.ubgitea.data.repositories.RepositoryListCache
import com.alletix.ubgitea.data.repositories.toCacheDto
import com.alletix.ubgitea.data.repositories.toDomainOrNull
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.organizations.OrganizationSummary
import com.alletix.ubgitea.domain.organizations.OrganizationsRepository
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser
import com.alletix.ubgitea.domain.repository.RepositoryFavorites
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The Factory below passes one GiteaRepositoryBrowserApi instance as browserApi, favoritesApi and
 * organizationsApi, and a FileRepositoryListCache in place of the default cache; the default
 * tokenProvider reads the access token from the same vault that sign-in stores into.
 */
class RepositoryListViewModel(
    private val tokenVault: TokenVault,
    private val pendingAuthStore: PendingAuthTransactionStore,
    private val authApi: AuthenticationGateway,
    internal val browserApi: GiteaRepositoryBrowser,
    internal val favoritesApi: RepositoryFavorites,
    internal val organizationsApi: OrganizationsRepository,
    private val tokenProvider: BearerTokenProvider = BearerTokenProvider { tokenVault.read()?.accessToken },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val repositoryListCache: RepositoryListCache = NoOpRepositoryListCache,
) : ViewModel() {
    private val requestFactory = OAuthAuthorizationRequestFactory(UBGiteaOAuthDefaults.config)
    private val callbackValidator = OAuthCallbackValidator(UBGiteaOAuthDefaults.config)
    // The handler gets the same pendingAuthStore that signIn saves its transaction into, so a
    // callback is checked against the transaction from the latest signIn.
    private val callbackHandler = OAuthCallbackHandler(pendingAuthStore, callbackValidator, now)
    // Starts as Loading because init immediately launches restoreSession.
    private val mutableState = MutableStateFlow<RepositoryListUiState>(RepositoryListUiState.Loading)
    // With replay 0, late collectors never see an old URL; the one-slot buffer lets emit return
    // without waiting for a slow collector.
    private val mutableBrowserRequests = MutableSharedFlow<String>(extraBufferCapacity = 1)
    // At most one branch job per row; launchRowBranchFetch cancels the previous job for the same
    // coordinates before storing the new one.
    private val rowBranchJobs = LinkedHashMap<RepositoryCoordinates, Job>()
    // Remembers only Loaded and Empty results, never Failed, across page and mode changes so rows
    // can be prefilled; cleared whenever the session ends.
    private val knownRowBranches = LinkedHashMap<RepositoryCoordinates, LastPushedBranchUiState>()
    // Guards against double taps: toggleFavorite returns early while a row's coordinates are still
    // in this set.
    internal val favoriteRequestsInFlight = LinkedHashSet<RepositoryCoordinates>()
    // Holds the full, sorted list per mode and organization; every screen page is a slice of it,
    // so paging does not hit the network until an entry is removed.
    internal val repositorySnapshots = LinkedHashMap<RepositorySnapshotKey, List<RepositorySummary>>()
    private var operation: Job? = null
    private var activeAccountName: String? = null
    private var hasAuthenticatedSession = false
    // The last list Content shown, kept in step by replaceContent so backToRepositories can
    // restore it after the references view.
    private var repositoryContent: RepositoryListUiState.Content? = null
    // Null means not yet loaded; an empty list is a finished load, which may have been a failed
    // one.
    private var cachedOrganizations: List<OrganizationSummary>? = null
    // Null means the starred set must be fetched on the next ALL-mode page load; toggleFavorite
    // updates it in place when it is non-null.
    internal var starredCoordinatesCache: Set<RepositoryCoordinates>? = null

    val state: StateFlow<RepositoryListUiState> = mutableState.asStateFlow()
    // Each value is an authorization URL for the UI to open in a browser.
    val browserRequests: SharedFlow<String> = mutableBrowserRequests.asSharedFlow()

    init {
        startOperation { restoreSession() }
    }

    // The transaction is saved before the URL is emitted so that the callback arriving from the
    // browser can find it.
    fun signIn() {
        startOperation {
            val request = requestFactory.create(now())
            pendingAuthStore.save(request.transaction)
            mutableState.value = RepositoryListUiState.WaitingForBrowser
            mutableBrowserRequests.emit(request.uri.toString())
        }
    }

    fun handleCallback(uri: String) {
        startOperation {
            try {
                // A Success carries the code and verifier for the token exchange; a Rejected
                // callback only changes the state to an error.
                when (val callback = callbackHandler.handle(uri)) {
                    is HandledOAuthCallback.Success ->
                        authenticate(callback.authorizationCode, callback.verifier)
                    is HandledOAuthCallback.Rejected ->
                        showCallbackError(callback.reason)
                }
            } catch (failure: Throwable) {
                // Cancellation from a newer startOperation must propagate instead of being shown
                // as a callback error.
                if (failure is CancellationException) throw failure
                // runCatching keeps a failing clear from stopping the error state from being
                // shown.
                runCatching { pendingAuthStore.clear() }
                showCallbackError("callback_processing_failed")
            }
        }
    }

    // Always reports INVALID_CALLBACK while keeping the current account name and whether logout is
    // offered.
    private fun showCallbackError(reason: String) {
        mutableState.value = RepositoryListUiState.Error(
            RepositoryListError.INVALID_CALLBACK,
            activeAccountName,
            hasAuthenticatedSession,
            null,
        )
    }

    // From a references error it reloads that repository's references; from any other state it
    // restarts session restoration from the vault.
    fun retry() {
        val current = mutableState.value
        if (current is RepositoryListUiState.ReferencesError) {
            selectRepository(current.repository)
            return
        }
        startOperation { restoreSession() }
    }

    // Does nothing without an account; row branch jobs are cancelled because the list rows are no
    // longer on screen.
    fun selectRepository(repository: RepositoryRowUiModel) {
        val account = activeAccountName ?: return
        cancelRowBranchJobs()
        startOperation { loadReferences(account, repository) }
    }

    // Purely local: the new selection is computed from the branches and tags already held in the
    // state, with no network call.
    fun selectReference(name: String, kind: ReferenceKind) {
        val content = mutableState.value as? RepositoryListUiState.ReferencesContent ?: return
        val (branches, tags) = RepositoryReferencePresenter.select(content.branches, content.tags, name, kind)
        mutableState.value = RepositoryListUiState.ReferencesContent(content.accountName, content.repository, branches, tags)
    }

    fun refreshReferences() {
        val current = mutableState.value as? RepositoryListUiState.ReferencesContent ?: return
        selectRepository(current.repository)
    }

    // Only acts on a list page that reports more rows; for example, page 2 moves to page 3 of the
    // same mode and organization, served from the cached snapshot.
    fun nextPage() {
        val content = mutableState.value as? RepositoryListUiState.Content ?: return
        if (!content.hasNextPage) return
        val account = activeAccountName ?: return
        startOperation { loadRepositoryPage(account, content.page + 1, content.mode, content.organization) }
    }

    fun previousPage() {
        val content = mutableState.value as? RepositoryListUiState.Content ?: return
        // Page 1 is the floor, so there is nothing before it.
        if (content.page <= 1) return
        val account = activeAccountName ?: return
        startOperation { loadRepositoryPage(account, content.page - 1, content.mode, content.organization) }
    }

    // A Content state reloads its current page, while an Empty state reloads page 1; any other
    // state is ignored.
    fun refreshRepositories() {
        val account = activeAccountName ?: return
        val (pageToReload, mode, organization) = when (val current = mutableState.value) {
            is RepositoryListUiState.Content ->
                Triple(current.page, current.mode, current.organization)
            is RepositoryListUiState.Empty ->
                Triple(1, current.mode, current.organization)
            else -> return
        }
        // Dropping the snapshot and the starred set forces both to be fetched again rather than
        // served from memory.
        repositorySnapshots.remove(RepositorySnapshotKey(mode, organization))
        starredCoordinatesCache = null
        startOperation { loadRepositoryPage(account, pageToReload, mode, organization) }
    }

    fun showAllRepositories() {
        val account = activeAccountName ?: return
        startOperation { loadRepositoryPage(account, 1, RepositoryListMode.ALL, null) }
    }

    fun showFavorites() {
        val account = activeAccountName ?: return
        startOperation { loadRepositoryPage(account, 1, RepositoryListMode.FAVORITES, null) }
    }

    // Filtering by organization exists only in ALL mode; a null organization returns to the
    // unfiltered list, always starting at page 1.
    fun selectOrganization(organization: String?) {
        val content = mutableState.value as? RepositoryListUiState.Content ?: return
        if (content.mode != RepositoryListMode.ALL) return
        val account = activeAccountName ?: return
        startOperation { loadRepositoryPage(account, 1, RepositoryListMode.ALL, organization) }
    }

    // Updates the row optimistically, sends the request in its own coroutine, then updates the
    // cached snapshots or undoes the row change on failure.
    fun toggleFavorite(repository: RepositoryRowUiModel) {
        val content = mutableState.value as? RepositoryListUiState.Content ?: return
        // add returns false when the coordinates are already in flight, so a second tap is
        // ignored.
        if (!favoriteRequestsInFlight.add(repository.coordinates)) return

        val mode = content.mode
        // In FAVORITES mode every row is already starred, so the request further down is always an
        // unstar there, whatever the row shows.
        val unstar = mode == RepositoryListMode.ALL &&
            repository.favoriteAction == FavoriteActionUiState.Starred
        if (unstar) {
            // coerceAtLeast(0) keeps the count from going negative; a row showing 0 stays at 0.
            updateRow(repository.coordinates) {
                it.copy(
                    favoriteAction = FavoriteActionUiState.Idle,
                    starsCount = (it.starsCount - 1).coerceAtLeast(0),
                )
            }
        } else if (mode == RepositoryListMode.ALL) {
            updateRow(repository.coordinates) {
                it.copy(
                    favoriteAction = FavoriteActionUiState.Starred,
                    starsCount = it.starsCount + 1,
                )
            }
        } else {
            // FAVORITES rows show progress rather than a changed count, because a successful
            // unstar removes the row.
            updateRow(repository.coordinates) {
                it.copy(favoriteAction = FavoriteActionUiState.InProgress)
            }
        }

        // Launched directly on viewModelScope rather than through startOperation, so a page change
        // does not cancel the request; later row updates apply to whatever Content is showing, if
        // it still holds that row.
        viewModelScope.launch {
            try {
                if (unstar || mode != RepositoryListMode.ALL) {
                    favoritesApi.unstar(repository.coordinates)
                    // Removed right after the call returns so the row can be toggled again even if
                    // a later cache update fails.
                    favoriteRequestsInFlight.remove(repository.coordinates)
                    // Adjusts the count in every snapshot that holds this repository, so the
                    // unfiltered and organization lists stay consistent.
                    adjustCachedStarCounts(repository.coordinates, -1)
                    // Keeps the favorites snapshot, if loaded, from still listing the repository.
                    removeFromCachedSnapshot(RepositoryListMode.FAVORITES, null, repository.coordinates)
                    // A null starred set stays null and is fetched fresh on the next ALL-mode
                    // load.
                    starredCoordinatesCache = starredCoordinatesCache?.minus(repository.coordinates)
                    if (mode == RepositoryListMode.FAVORITES) {
                        // In ALL mode the row stays on screen, already shown as Idle by the
                        // optimistic update.
                        removeRow(repository.coordinates)
                    }
                } else {
                    favoritesApi.star(repository.coordinates)
                    favoriteRequestsInFlight.remove(repository.coordinates)
                    adjustCachedStarCounts(repository.coordinates, 1)
                    // The whole favorites snapshot is dropped, so the next favorites view
                    // refetches it and includes the new star.
                    repositorySnapshots.remove(RepositorySnapshotKey(RepositoryListMode.FAVORITES, null))
                    starredCoordinatesCache = starredCoordinatesCache?.plus(repository.coordinates)
                }
            } catch (failure: Throwable) {
                // Cleared before the cancellation check so a cancelled request does not leave the
                // row blocked forever.
                favoriteRequestsInFlight.remove(repository.coordinates)
                if (failure is CancellationException) throw failure
                if (failure is ApiFailure.AuthenticationExpired) {
                    clearSessionOnAuthenticationExpired()
                } else {
                    // Undo the optimistic row update.
                    updateRow(repository.coordinates) {
                        // Reverses the optimistic change: for example, a star that raised 3 to 4
                        // goes back to 3 and Idle, and a failed unstar restores Starred and adds
                        // the star back.
                        if (mode == RepositoryListMode.ALL) {
                            it.copy(
                                favoriteAction = if (unstar) FavoriteActionUiState.Starred
                                else FavoriteActionUiState.Idle,
                                starsCount = (it.starsCount + if (unstar) 1 else -1).coerceAtLeast(0),
                            )
                        } else {
                            // In FAVORITES mode the row was only marked InProgress, so it is
                            // simply marked Failed and stays in the list.
                            it.copy(favoriteAction = FavoriteActionUiState.Failed)
                        }
                    }
                }
            }
        }
    }

    // Ignored unless the row is on the page currently shown; the row shows Loading until the new
    // fetch finishes.
    fun retryRowLastPushedBranch(coordinates: RepositoryCoordinates) {
        val content = mutableState.value as? RepositoryListUiState.Content ?: return
        if (content.repositories.none { it.coordinates == coordinates }) return
        updateRow(coordinates) { it.copy(lastPushedBranch = LastPushedBranchUiState.Loading) }
        launchRowBranchFetch(coordinates)
    }

    // Cancels any references load and restores the saved list; with includeKnown false only rows
    // still marked Loading, such as those whose jobs were cancelled on leaving, are fetched again.
    fun backToRepositories() {
        operation?.cancel()
        operation = null
        val content = repositoryContent ?: return
        mutableState.value = content
        loadRowBranches(content)
    }

    // From any references state it returns to the list; on a list page past the first it jumps to
    // page 1 of the same mode and organization; otherwise nothing happens.
    fun reselect() {
        when (val current = mutableState.value) {
            is RepositoryListUiState.ReferencesLoading,
            is RepositoryListUiState.ReferencesContent,
            is RepositoryListUiState.ReferencesError -> backToRepositories()
            is RepositoryListUiState.Content -> {
                if (current.page > 1) {
                    val account = activeAccountName ?: return
                    startOperation {
                        loadRepositoryPage(account, 1, current.mode, current.organization)
                    }
                }
            }
            else -> Unit
        }
    }

    // Runs through startOperation so any pending load is cancelled before the state becomes
    // SignedOut.
    fun cancelSignIn() {
        startOperation {
            pendingAuthStore.clear()
            mutableState.value = RepositoryListUiState.SignedOut
        }
    }

    // Clears the saved transaction because no callback can arrive for it.
    fun browserLaunchFailed() {
        startOperation {
            pendingAuthStore.clear()
            mutableState.value = RepositoryListUiState.Error(
                type = RepositoryListError.INVALID_CALLBACK,
                accountName = activeAccountName,
                canLogout = hasAuthenticatedSession,
            )
        }
    }

    // Row jobs are cancelled immediately, before the operation starts, so no branch result can
    // patch a list that belongs to the old session.
    fun logout() {
        cancelRowBranchJobs()
        startOperation {
            pendingAuthStore.clear()
            tokenVault.clear()
            repositoryListCache.clear()
            activeAccountName = null
            knownRowBranches.clear()
            hasAuthenticatedSession = false
            repositoryContent = null
            cachedOrganizations = null
            repositorySnapshots.clear()
            starredCoordinatesCache = null
            mutableState.value = RepositoryListUiState.SignedOut
        }
    }

    private suspend fun authenticate(code: String, verifier: String) {
        mutableState.value = RepositoryListUiState.Loading
        try {
            val tokens = authApi.exchangeCode(code, verifier, now())
            tokenVault.store(tokens)
            // Set before the list loads, so a later non-expiry failure still offers logout.
            hasAuthenticatedSession = true
            loadRepositories()
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            // An expired result during the exchange or first load resets the session fields and
            // clears the vault before the error is shown.
            if (failure is ApiFailure.AuthenticationExpired) {
                tokenVault.clear()
                activeAccountName = null
                knownRowBranches.clear()
                hasAuthenticatedSession = false
            }
            mutableState.value = RepositoryListUiState.Error(
                type = failure.toRepositoryListError(),
                accountName = activeAccountName,
                canLogout = hasAuthenticatedSession,
            )
        }
    }

    // A missing token goes straight to SignedOut without any network call.
    private suspend fun restoreSession() {
        mutableState.value = RepositoryListUiState.Loading
        val tokens = tokenVault.read()
        if (tokens == null) {
            hasAuthenticatedSession = false
            mutableState.value = RepositoryListUiState.SignedOut
            return
        }
        hasAuthenticatedSession = true
        try {
            loadRepositories()
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            if (failure is ApiFailure.AuthenticationExpired) {
                tokenVault.clear()
                activeAccountName = null
                knownRowBranches.clear()
                hasAuthenticatedSession = false
            }
            val error = failure.toRepositoryListError()
            // Only an offline error tries the disk cache; on success the cached list is shown and
            // no error state is set.
            if (error == RepositoryListError.OFFLINE && tryServeCachedRepositories()) return
            mutableState.value = RepositoryListUiState.Error(
                type = error,
                accountName = activeAccountName,
                canLogout = hasAuthenticatedSession,
            )
        }
    }

    private suspend fun loadRepositories() {
        val user = authApi.getAuthenticatedUser(tokenProvider.accessToken().orEmpty())
        // The display name is preferred; the login is used when it is null.
        val account = user.displayName ?: user.login
        activeAccountName = account
        // A new or restored session lists afresh, not from an earlier session's or the disk cache's lists.
        repositorySnapshots.clear()
        cachedOrganizations = null
        starredCoordinatesCache = null
        loadRepositoryPage(account, 1, RepositoryListMode.ALL, null)
    }

    // Fetches or reuses the full snapshot, slices out one screen page, marks starred rows and
    // prefills known branches, then starts branch lookups for the shown rows.
    private suspend fun loadRepositoryPage(
        accountName: String,
        page: Int,
        mode: RepositoryListMode,
        organization: String?,
    ) {
        // Branch jobs from the previous page would otherwise patch rows of the new one.
        cancelRowBranchJobs()
        mutableState.value = RepositoryListUiState.Loading
        try {
            val repositories = loadRepositorySnapshot(mode, organization)
            // Runs on every unfiltered ALL load, including those served from the in-memory
            // snapshot, so the disk cache timestamp is refreshed each time.
            persistRepositoryCacheIfApplicable(accountName, mode, organization, repositories)
            // For example, page 3 gives offset 10, so rows at indices 10 to 14 of the snapshot are
            // shown.
            val offset = (page - 1) * REPOSITORY_PAGE_SIZE
            val pageItems = repositories.drop(offset).take(REPOSITORY_PAGE_SIZE)
            // Organizations and the starred set are used only in ALL mode and are each fetched at
            // most once until their cache is cleared.
            val organizations = if (mode == RepositoryListMode.ALL) loadOrganizationsOnce() else emptyList()
            val starredCoordinates = if (mode == RepositoryListMode.ALL) loadStarredCoordinatesOnce() else emptySet()
            // A row whose branch is already known starts with that value instead of the model's
            // own, so the row does not flicker back to loading.
            val repositoryModels = pageItems.map { repository ->
                repository.toUiModel(alreadyStarred = repository.coordinates in starredCoordinates).let { model ->
                    knownRowBranches[model.coordinates]?.let { model.copy(lastPushedBranch = it) } ?: model
                }
            }
            // Only an empty first page becomes Empty; an empty later page still produces a Content
            // with no rows.
            if (repositoryModels.isEmpty() && page == 1) {
                repositoryContent = null
                mutableState.value = RepositoryListUiState.Empty(accountName, mode, organization)
                return
            }
            val content = RepositoryListUiState.Content(
                accountName = accountName,
                repositories = repositoryModels,
                page = page,
                hasNextPage = offset + repositoryModels.size < repositories.size,
                mode = mode,
                organization = organization,
                organizations = organizations,
            )
            repositoryContent = content
            mutableState.value = content
            // includeKnown refreshes every shown row, including those prefilled from
            // knownRowBranches, which keep their value if the refresh fails.
            loadRowBranches(content, includeKnown = true)
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            if (failure is ApiFailure.AuthenticationExpired) {
                tokenVault.clear()
                activeAccountName = null
                knownRowBranches.clear()
                hasAuthenticatedSession = false
                // Without the saved list, backToRepositories has nothing to return to after
                // expiry.
                repositoryContent = null
            }
            val error = failure.toRepositoryListError()
            // Only the unfiltered list is kept in the offline cache.
            if (error == RepositoryListError.OFFLINE &&
                mode == RepositoryListMode.ALL && organization == null &&
                tryServeCachedRepositories(page)
            ) return
            // The error uses the accountName argument, not the field that expiry may just have
            // cleared.
            mutableState.value = RepositoryListUiState.Error(
                type = error,
                accountName = accountName,
                canLogout = hasAuthenticatedSession,
            )
        }
    }

    // Returns false when there is no cache, no entry converts, or the requested page lies past the
    // end of the cached list.
    private suspend fun tryServeCachedRepositories(page: Int = 1): Boolean {
        val cached = repositoryListCache.read() ?: return false
        val repositories = cached.repositories.mapNotNull { it.toDomainOrNull() }
        if (repositories.isEmpty()) return false
        // Seeding the ALL snapshot lets later paging work offline from memory.
        repositorySnapshots[RepositorySnapshotKey(RepositoryListMode.ALL, null)] = repositories
        val offset = (page - 1) * REPOSITORY_PAGE_SIZE
        val pageItems = repositories.drop(offset).take(REPOSITORY_PAGE_SIZE)
        // Branch lookups are not attempted offline, so every row starts as Failed and can be
        // retried one row at a time.
        val models = pageItems.map { summary ->
            summary.toUiModel().copy(lastPushedBranch = LastPushedBranchUiState.Failed)
        }
        if (models.isEmpty()) return false
        // Account and session flags come from the cache so the list shows an account name and
        // offers logout.
        activeAccountName = cached.accountName
        hasAuthenticatedSession = true
        val content = RepositoryListUiState.Content(
            accountName = cached.accountName,
            repositories = models,
            page = page,
            hasNextPage = offset + models.size < repositories.size,
            mode = RepositoryListMode.ALL,
            organization = null,
            organizations = emptyList(),
            cachedAtEpochMillis = cached.cachedAtEpochMillis,
        )
        repositoryContent = content
        mutableState.value = content
        return true
    }

    // Only the unfiltered ALL list is written; any other mode or an organization filter returns
    // without touching the cache.
    private suspend fun persistRepositoryCacheIfApplicable(
        accountName: String,
        mode: RepositoryListMode,
        organization: String?,
        repositories: List<RepositorySummary>,
    ) {
        if (mode != RepositoryListMode.ALL || organization != null) return
        repositoryListCache.write(
            CachedRepositoryListDto(
                accountName = accountName,
                cachedAtEpochMillis = now(),
                repositories = repositories.map { it.toCacheDto() },
            ),
        )
    }

    // Returns the memoized list for this mode and organization, or fetches all server pages and
    // sorts them by last update, newest first.
    private suspend fun loadRepositorySnapshot(
        mode: RepositoryListMode,
        organization: String?,
    ): List<RepositorySummary> {
        val key = RepositorySnapshotKey(mode, organization)
        repositorySnapshots[key]?.let { return it }
        val fetched = when (mode) {
            RepositoryListMode.ALL -> loadAllPages { page ->
                if (organization == null) {
                    // Each server request asks for PAGE_SIZE (50) items, while the screen shows
                    // REPOSITORY_PAGE_SIZE (5) per page.
                    browserApi.listRepositories(page, PAGE_SIZE)
                } else {
                    organizationsApi.listOrganizationRepositories(
                        organization, page, PAGE_SIZE,
                    )
                }
            }
            RepositoryListMode.FAVORITES -> loadAllPages { page ->
                favoritesApi.listStarred(page, PAGE_SIZE)
            }
        }
        // The sort is stable, so repositories with equal update times keep their server order.
        val snapshot = fetched
            .sortedByDescending { it.updatedAtEpochMillis }
        repositorySnapshots[key] = snapshot
        return snapshot
    }

    // Replacing the value under an existing key is not a structural change to a LinkedHashMap, so
    // it is allowed while iterating its entries.
    internal fun adjustCachedStarCounts(coordinates: RepositoryCoordinates, delta: Int) {
        repositorySnapshots.entries.forEach { (key, repositories) ->
            if (repositories.any { it.coordinates == coordinates }) {
                repositorySnapshots[key] = repositories.map { repository ->
                    if (repository.coordinates == coordinates) {
                        repository.copy(
                            starsCount = (repository.starsCount + delta).coerceAtLeast(0),
                        )
                    } else {
                        repository
                    }
                }
            }
        }
    }

    // Does nothing when no snapshot exists for this key yet.
    internal fun removeFromCachedSnapshot(
        mode: RepositoryListMode,
        organization: String?,
        coordinates: RepositoryCoordinates,
    ) {
        val key = RepositorySnapshotKey(mode, organization)
        repositorySnapshots[key]?.let { repositories ->
            repositorySnapshots[key] = repositories.filterNot { it.coordinates == coordinates }
        }
    }

    // A failed fetch caches an empty list too, so organizations are not requested again until
    // logout or a new session clears the cache. A refresh does not clear it.
    private suspend fun loadOrganizationsOnce(): List<OrganizationSummary> {
        cachedOrganizations?.let { return it }
        // Any failure other than cancellation becomes an empty list, so the filter just shows no
        // organizations.
        val organizations = try {
            loadAllPages { page -> organizationsApi.listOrganizations(page, PAGE_SIZE) }
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            emptyList()
        }
        cachedOrganizations = organizations
        return organizations
    }

    // A failed fetch caches an empty set, so no row is marked Starred until refresh, logout or a
    // new session clears it.
    private suspend fun loadStarredCoordinatesOnce(): Set<RepositoryCoordinates> {
        starredCoordinatesCache?.let { return it }
        val coordinates = try {
            loadAllPages { page -> favoritesApi.listStarred(page, PAGE_SIZE) }
                .map { it.coordinates }
                .toSet()
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            emptySet()
        }
        starredCoordinatesCache = coordinates
        return coordinates
    }

    // By default only rows still showing Loading get a fetch; includeKnown fetches every row on
    // the page.
    private fun loadRowBranches(
        content: RepositoryListUiState.Content,
        includeKnown: Boolean = false,
    ) {
        content.repositories
            .filter { row ->
                includeKnown || row.lastPushedBranch == LastPushedBranchUiState.Loading
            }
            .forEach { row -> launchRowBranchFetch(row.coordinates) }
    }

    private fun launchRowBranchFetch(coordinates: RepositoryCoordinates) {
        // Replacing the job for the same row ensures an older result cannot overwrite a newer one.
        rowBranchJobs[coordinates]?.cancel()
        rowBranchJobs[coordinates] = viewModelScope.launch {
            try {
                val branches = loadAllPages { page ->
                    browserApi.listBranches(coordinates, page, PAGE_SIZE)
                }
                // Branches without a commit time are ignored; the one with the largest commit time
                // is taken as the last pushed.
                val latest = branches
                    .filter { it.commitAtEpochMillis != null }
                    .maxByOrNull { it.commitAtEpochMillis!! }
                val lastPushedBranch = when {
                    latest != null -> LastPushedBranchUiState.Loaded(latest.name.value)
                    // An empty list is Empty, but branches that exist with no commit time at all
                    // give Failed.
                    branches.isEmpty() -> LastPushedBranchUiState.Empty
                    else -> LastPushedBranchUiState.Failed
                }
                // A Failed outcome is not remembered, so an earlier known value stays available
                // for prefilling.
                if (lastPushedBranch != LastPushedBranchUiState.Failed) {
                    knownRowBranches[coordinates] = lastPushedBranch
                }
                updateRow(coordinates) { it.copy(lastPushedBranch = lastPushedBranch) }
            } catch (failure: Throwable) {
                if (failure is CancellationException) throw failure
                if (failure is ApiFailure.AuthenticationExpired) {
                    clearSessionOnAuthenticationExpired()
                } else if (!knownRowBranches.containsKey(coordinates)) {
                    updateRow(coordinates) {
                        it.copy(lastPushedBranch = LastPushedBranchUiState.Failed)
                    }
                }
            }
        }
    }

    // Unlike the other expiry paths, it also cancels row jobs and reports the error without an
    // account name.
    internal suspend fun clearSessionOnAuthenticationExpired() {
        cancelRowBranchJobs()
        tokenVault.clear()
        activeAccountName = null
        knownRowBranches.clear()
        hasAuthenticatedSession = false
        repositoryContent = null
        mutableState.value = RepositoryListUiState.Error(
            type = RepositoryListError.AUTHENTICATION_EXPIRED,
        )
    }

    // Does nothing unless a list is showing, so results arriving during the references view are
    // dropped for the row, though knownRowBranches may already hold them.
    internal fun updateRow(
        coordinates: RepositoryCoordinates,
        transform: (RepositoryRowUiModel) -> RepositoryRowUiModel,
    ) {
        val current = mutableState.value as? RepositoryListUiState.Content ?: return
        replaceContent(
            current = current,
            repositories = current.repositories.map { row ->
                if (row.coordinates == coordinates) transform(row) else row
            },
        )
    }

    internal fun removeRow(coordinates: RepositoryCoordinates) {
        val current = mutableState.value as? RepositoryListUiState.Content ?: return
        // The removed row's branch job is cancelled so it cannot update a row that no longer
        // exists.
        rowBranchJobs.remove(coordinates)?.cancel()
        replaceContent(current, current.repositories.filterNot { it.coordinates == coordinates })
    }

    // Builds a copy of the current Content with new rows, keeping page, mode, organization and
    // cache time, and saves it as repositoryContent too.
    private fun replaceContent(
        current: RepositoryListUiState.Content,
        repositories: List<RepositoryRowUiModel>,
    ) {
        val content = RepositoryListUiState.Content(
            accountName = current.accountName,
            repositories = repositories,
            page = current.page,
            hasNextPage = current.hasNextPage,
            mode = current.mode,
            organization = current.organization,
            organizations = current.organizations,
            cachedAtEpochMillis = current.cachedAtEpochMillis,
        )
        repositoryContent = content
        mutableState.value = content
    }

    private fun cancelRowBranchJobs() {
        rowBranchJobs.values.forEach { it.cancel() }
        rowBranchJobs.clear()
    }

    // Loads all branches, then all tags, one after the other; a failure in either shows a single
    // error for both.
    private suspend fun loadReferences(accountName: String, repository: RepositoryRowUiModel) {
        mutableState.value = RepositoryListUiState.ReferencesLoading(accountName, repository)
        try {
            val branches = loadAllPages { page ->
                browserApi.listBranches(repository.coordinates, page, PAGE_SIZE)
            }
            val branchRows = RepositoryReferencePresenter.branches(
                items = branches,
                defaultBranch = repository.defaultBranch,
            )
            val tags = loadAllPages { page ->
                browserApi.listTags(repository.coordinates, page, PAGE_SIZE)
            }
            val tagRows = RepositoryReferencePresenter.tags(tags)
            mutableState.value = RepositoryListUiState.ReferencesContent(
                accountName = accountName,
                repository = repository,
                branches = branchRows,
                tags = tagRows,
            )
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            if (failure is ApiFailure.AuthenticationExpired) {
                tokenVault.clear()
                activeAccountName = null
                knownRowBranches.clear()
                hasAuthenticatedSession = false
                repositoryContent = null
                mutableState.value = RepositoryListUiState.Error(
                    type = RepositoryListError.AUTHENTICATION_EXPIRED,
                )
            } else {
                // The error keeps the repository so retry can load its references again.
                mutableState.value = RepositoryListUiState.ReferencesError(
                    accountName = accountName,
                    repository = repository,
                    type = failure.toRepositoryListError(),
                )
            }
        }
    }

    // Follows nextPage links; gives up with InvalidResponse after MAX_PAGES pages.
    private suspend fun <T> loadAllPages(loader: suspend (Int) -> Page<T>): List<T> {
        // Starts at page 1 and follows each nextPage value; at most 100 pages of 50 items, so up
        // to 5000 items are read before giving up.
        val results = mutableListOf<T>()
        var page = 1
        repeat(MAX_PAGES) {
            val result = loader(page)
            results += result.items
            // repeat is inline, so this return leaves loadAllPages with a read-only copy as soon
            // as nextPage is null.
            page = result.nextPage ?: return Collections.unmodifiableList(results.toList())
        }
        throw ApiFailure.InvalidResponse()
    }

    // Cancelling before launching means the previous operation's block stops at its next
    // suspension point and its state writes after that are skipped.
    private fun startOperation(block: suspend () -> Unit) {
        operation?.cancel()
        operation = viewModelScope.launch { block() }
    }

    // A row is marked Starred only when alreadyStarred is true; otherwise it starts as Idle.
    private fun RepositorySummary.toUiModel(alreadyStarred: Boolean = false): RepositoryRowUiModel =
        RepositoryRowUiModel(
            coordinates = coordinates,
            description = description,
            isPrivate = isPrivate,
            defaultBranch = defaultBranch?.value,
            updatedAtEpochMillis = updatedAtEpochMillis,
            favoriteAction = if (alreadyStarred) FavoriteActionUiState.Starred else FavoriteActionUiState.Idle,
            language = language,
            starsCount = starsCount,
        )

    // Builds the view model from the application's shared auth session, settings store and file
    // cache.
    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class fails with IllegalArgumentException.
            require(modelClass.isAssignableFrom(RepositoryListViewModel::class.java))
            val vault = AuthSession.tokenVault(application)
            // One browser instance serves repositories, favorites and organizations, so all three
            // share one token provider and transport.
            val browser = GiteaRepositoryBrowserApi(
                config = UBGiteaOAuthDefaults.config,
                transport = OkHttpTransport(),
                tokenProvider = AuthSession.tokenProvider(application),
                reactiveAuthRetryEnabled = { AppSettingsSession.store(application).isReactiveAuthRetryEnabled() },
            )
            return RepositoryListViewModel(
                tokenVault = vault,
                pendingAuthStore = PendingAuthStore(application),
                authApi = AuthApi(UBGiteaOAuthDefaults.config, OkHttpTransport()),
                browserApi = browser,
                favoritesApi = browser,
                organizationsApi = browser,
                tokenProvider = AuthSession.tokenProvider(application),
                repositoryListCache = FileRepositoryListCache(application),
            ) as T
        }
    }

    // MAX_PAGES bounds loadAllPages, PAGE_SIZE is the per-request size, and REPOSITORY_PAGE_SIZE
    // is the number of rows per screen page.
    private companion object {
        const val MAX_PAGES = 100
        const val PAGE_SIZE = 50
        const val REPOSITORY_PAGE_SIZE = 5
    }
}

/**
 * The when has no else branch, so the compiler requires every state to be listed and returns null
 * for states without an account.
 */
internal fun RepositoryListUiState.accountNameOrNull(): String? =
    when (this) {
        is RepositoryListUiState.Content -> accountName
        is RepositoryListUiState.Empty -> accountName
        is RepositoryListUiState.Error -> accountName
        is RepositoryListUiState.ReferencesLoading -> accountName
        is RepositoryListUiState.ReferencesContent -> accountName
        is RepositoryListUiState.ReferencesError -> accountName
        RepositoryListUiState.SignedOut,
        RepositoryListUiState.WaitingForBrowser,
        RepositoryListUiState.Loading,
        -> null
    }

/**
 * The first matching branch wins, so ApiFailure types are checked before the general IOException
 * case; anything unmatched becomes SERVER.
 */
internal fun Throwable.toRepositoryListError(): RepositoryListError =
    when (this) {
        is ApiFailure.AuthenticationExpired -> RepositoryListError.AUTHENTICATION_EXPIRED
        is ApiFailure.PermissionDenied -> RepositoryListError.PERMISSION_DENIED
        is ApiFailure.Network -> RepositoryListError.OFFLINE
        is IOException -> RepositoryListError.OFFLINE
        else -> RepositoryListError.SERVER
    }
