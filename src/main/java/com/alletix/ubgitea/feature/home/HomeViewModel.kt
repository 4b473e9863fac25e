/*
 * Drives the home screen. Each load resolves the signed-in login once and reads the first activity
 * feed page alongside the organization list. It then publishes a Content state, and a separate job
 * fills in the summary card. The Favorites source instead reads the feeds of the most recently
 * updated starred repositories in parallel and merges them into one newest-first timeline with no
 * further pages. All state sits in one MutableStateFlow, and the load, summary and load-more jobs
 * are cancelled together before each new load or close. A failed main load becomes an Error that
 * keeps its source, while summary, organization and per-feed failures only leave nulls.
 */
package com.alletix.ubgitea.feature.home

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.activity.GiteaActivityApi
import com.alletix.ubgitea.data.auth.AuthApi
import com.alletix.ubgitea.data.auth.AuthenticationGateway
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.data.workitems.GiteaWorkSearchApi
import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.activity.ActivityRepository
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.organizations.OrganizationSummary
import com.alletix.ubgitea.domain.organizations.OrganizationsRepository
import com.alletix.ubgitea.domain.repository.RepositoryFavorites
import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.domain.workitems.WorkSearchQuery
import com.alletix.ubgitea.domain.workitems.WorkSearchRepository
import com.alletix.ubgitea.domain.workitems.WorkStateFilter
import com.alletix.ubgitea.domain.workitems.WorkTypeFilter
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Network ApiFailure and any IOException both count as offline, and every other throwable,
 * including exceptions that are not ApiFailure at all, falls back to SERVER.
 */
fun Throwable.toHomeError(): HomeError = when (this) {
    is ApiFailure.AuthenticationExpired -> HomeError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> HomeError.PERMISSION_DENIED
    is ApiFailure.Network, is IOException -> HomeError.OFFLINE
    else -> HomeError.SERVER
}

/**
 * The clock and time zone are passed as functions and called at each use, so a load reads now()
 * once for today but calls zone() again for every conversion. The source setting defaults to Mine
 * with a no-op save.
 */
class HomeViewModel(
    private val authGateway: AuthenticationGateway,
    private val tokenProvider: BearerTokenProvider,
    internal val activity: ActivityRepository,
    internal val workSearch: WorkSearchRepository,
    private val organizations: OrganizationsRepository,
    internal val favorites: RepositoryFavorites,
    private val savedSource: () -> String = { HomeSource.Mine.encode() },
    private val saveSource: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) : ViewModel() {
    // Every later write re-reads value rather than keeping a captured snapshot, so filter changes
    // made while a request runs are kept.
    internal val mutableState = MutableStateFlow<HomeUiState>(HomeUiState.Idle)
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()
    // Cached across loads and cleared only by close, so refresh and source switches skip the
    // authenticated-user call.
    private var accountLogin: String? = null
    // Set only after the first organization page was read, so a failed read stays null and the
    // next load tries again.
    private var knownOrganizations: List<OrganizationSummary>? = null
    // Tracked so cancelAll can stop an outdated load, summary or load-more before a new load or
    // close.
    private var operation: Job? = null
    private var summaryJob: Job? = null
    private var moreJob: Job? = null

    fun open() {
        // Starts a load only from Idle or Error, so returning to the screen while content or a
        // load is present keeps it.
        if (mutableState.value !is HomeUiState.Content && mutableState.value !is HomeUiState.Loading) {
            load(HomeSource.decode(savedSource()))
        }
    }

    // Reloads the shown source, and from Idle or Loading it falls back to the saved setting.
    fun refresh() = load(currentSource())

    fun selectSource(source: HomeSource) {
        // Reselecting the shown source is ignored only while content is displayed. From Error or
        // Loading, the same source reloads. The choice is saved before loading.
        if (source == currentSource() && mutableState.value is HomeUiState.Content) return
        saveSource(source.encode())
        load(source)
    }

    // Filter changes never refetch. They rebuild Content, whose constructor recomputes
    // visibleTimeline, and they are dropped unless Content is shown.
    fun selectFilter(filter: ActivityCategory?) = update { it.copy(filter = filter) }

    fun setTodayOnly(todayOnly: Boolean) = update { it.copy(todayOnly = todayOnly) }

    // Sets the category and the today-only flag in one state write, so no intermediate filter is
    // emitted.
    fun showToday(filter: ActivityCategory) =
        update { it.copy(filter = filter, todayOnly = true) }

    fun loadMore() {
        val current = mutableState.value as? HomeUiState.Content ?: return
        // Returns when there is no next page, which is always the case for Favorites because it
        // publishes a null nextPage.
        val page = current.nextPage ?: return
        if (current.isLoadingMore) return
        // Marks loading before launching, so a second call during the fetch stops at the
        // isLoadingMore check.
        mutableState.value = current.copy(isLoadingMore = true, loadMoreFailed = false)
        moreJob = viewModelScope.launch {
            try {
                val result = feedPage(current.accountLogin, current.source, date = null, page)
                // Merges into the latest state, not the snapshot. distinctBy keeps the first
                // occurrence, so ids [1,2,3] plus a page [3,4] give [1,2,3,4].
                val latest = mutableState.value as? HomeUiState.Content ?: return@launch
                val items = (latest.timeline + result.items).distinctBy(ActivityItem::id)
                mutableState.value = latest.copy(
                    timeline = items,
                    nextPage = result.nextPage,
                    isLoadingMore = false,
                    activeRepositories = activeRepositoriesOf(items, latest.today, zone()),
                )
            } catch (error: Throwable) {
                // Cancellation is rethrown so that cancelAll does not leave a failure flag behind.
                if (error is CancellationException) throw error
                val latest = mutableState.value as? HomeUiState.Content ?: return@launch
                // nextPage is left unchanged, so the next loadMore retries the same page.
                mutableState.value = latest.copy(isLoadingMore = false, loadMoreFailed = true)
            }
        }
    }

    // Also forgets the cached login and organizations, so the next open asks the auth gateway
    // again.
    fun close() {
        cancelAll()
        accountLogin = null
        knownOrganizations = null
        mutableState.value = HomeUiState.Idle
    }

    private fun load(source: HomeSource) {
        // Stops every job from the previous load so none of them can overwrite the new state.
        cancelAll()
        mutableState.value = HomeUiState.Loading
        operation = viewModelScope.launch {
            try {
                // Only the first load after creation or close calls the auth gateway. Later loads
                // reuse the cached login.
                val login = accountLogin ?: authGateway.getAuthenticatedUser(
                    tokenProvider.accessToken().orEmpty(),
                ).login.also { accountLogin = it }
                // Computed once and shared by Content and the summary, so the today counts and the
                // today filter use the same date.
                val today = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate()
                if (source == HomeSource.Favorites) {
                    loadFavorites(login, today)
                    return@launch
                }
                // Feed and organizations are read in parallel. If the feed throws, the scope
                // cancels the organization read and the exception reaches the catch below.
                // loadOrganizations itself never fails the load.
                val (page, organizationList) = coroutineScope {
                    val pageResult = async { feedPage(login, source, null, 1) }
                    val organizationsResult = async { loadOrganizations() }
                    pageResult.await() to organizationsResult.await()
                }
                val timeline = page.items.distinctBy(ActivityItem::id)
                // HomeSummary() starts with isLoading true and all counts null until loadSummary
                // replaces it.
                mutableState.value = HomeUiState.Content(
                    accountLogin = login,
                    source = source,
                    organizations = organizationList,
                    filter = null,
                    timeline = timeline,
                    nextPage = page.nextPage,
                    isLoadingMore = false,
                    loadMoreFailed = false,
                    activeRepositories = activeRepositoriesOf(page.items, today, zone()),
                    summary = HomeSummary(),
                    today = today,
                    zone = zone(),
                )
                // Runs as its own job after the timeline is shown, so slow summary searches never
                // delay the content.
                loadSummary(login, source, today)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // The source is kept so that currentSource, and therefore refresh, retries the
                // same source.
                mutableState.value = HomeUiState.Error(error.toHomeError(), source)
            }
        }
    }

    // Runs inside load's coroutine, so anything thrown while reading the starred list ends in
    // load's Error branch.
    private suspend fun loadFavorites(login: String, today: LocalDate) {
        val (starredRepositories, organizationList) = coroutineScope {
            val starredResult = async { loadStarredRepositories() }
            val organizationsResult = async { loadOrganizations() }
            starredResult.await() to organizationsResult.await()
        }
        // For example, 35 starred repositories give favoriteCount 35 but only the 20 most recently
        // updated are read.
        val includedRepositories = starredRepositories
            .sortedByDescending(RepositorySummary::updatedAtEpochMillis)
            .take(MAX_FAVORITES_READ)
        val feeds = coroutineScope {
            includedRepositories.map { repository ->
                async {
                    // A failing repository feed becomes null, so it is left out of the timeline
                    // and of favoritesRead without failing the screen.
                    loadRepositoryFeedTolerated(repository)
                }
            }.awaitAll()
        }
        val successful = feeds.filterNotNull()
        // Feeds are merged, deduplicated by id and sorted newest first. No further pages exist, so
        // nextPage is null.
        val activity = successful.flatten().distinctBy(ActivityItem::id).sortedByDescending { item ->
            item.createdAtEpochMillis
        }
        // Today counts come from the merged timeline itself rather than from a date-restricted
        // feed.
        val counts = todayCountsOf(activity, today, zone())
        // todayIsLowerBound is true when any successful feed returned at least
        // FAVORITE_FEED_PAGE_SIZE items, since that feed may hold more. isLoading stays true until
        // loadAttention finishes.
        mutableState.value = HomeUiState.Content(
            accountLogin = login,
            source = HomeSource.Favorites,
            organizations = organizationList,
            filter = null,
            timeline = activity,
            nextPage = null,
            isLoadingMore = false,
            loadMoreFailed = false,
            activeRepositories = activeRepositoriesOf(activity, today, zone()),
            summary = HomeSummary(
                todayPushes = counts.pushes,
                todayIssuesOpened = counts.issuesOpened,
                todayIsLowerBound = successful.any { it.size >= FAVORITE_FEED_PAGE_SIZE },
                openPullRequests = if (includedRepositories.any { it.openPullRequestCount != null }) {
                    // Unknown counts add 0. For example, 3, null and 5 give 8. The sum is null
                    // only when no included repository reports a count.
                    includedRepositories.sumOf { it.openPullRequestCount ?: 0 }
                } else {
                    null
                },
            ),
            today = today,
            zone = zone(),
            favoriteCount = starredRepositories.size,
            favoritesRead = successful.size,
        )
        // Attention counts here are not narrowed to an owner, and they are written through update
        // into whatever Content is shown.
        loadAttention()
    }

    private fun loadSummary(login: String, source: HomeSource, today: LocalDate) {
        // Organization sources narrow both searches to that owner. Mine passes null.
        val organization = (source as? HomeSource.Organization)?.name
        summaryJob = viewModelScope.launch {
            coroutineScope {
                // Each of the three reads is wrapped in tolerated, so one failure only nulls its
                // own fields. The searches are called with 1, 1, and only totalCount is read.
                val todayResult = async { tolerated { loadToday(login, source, today) } }
                val reviewsResult = async {
                    tolerated { workSearch.search(reviewRequestedQuery(organization), 1, 1) }
                }
                val assignedResult = async {
                    tolerated { workSearch.search(assignedQuery(organization), 1, 1) }
                }
                val todaySummary = todayResult.await()
                val reviews = reviewsResult.await()
                val assigned = assignedResult.await()
                // If the state is no longer Content, the results are dropped.
                val latestContent = mutableState.value as? HomeUiState.Content ?: return@coroutineScope
                // Skip results that belong to a login or source that is no longer shown.
                if (latestContent.accountLogin != login || latestContent.source != source) return@coroutineScope
                // Replaces the whole summary. isLoading becomes false even when every field came
                // back null.
                mutableState.value = latestContent.copy(
                    summary = HomeSummary(
                        todayPushes = todaySummary?.counts?.pushes,
                        todayIssuesOpened = todaySummary?.counts?.issuesOpened,
                        todayIsLowerBound = todaySummary?.isLowerBound == true,
                        openPullRequests = null,
                        reviewRequested = reviews?.totalCount,
                        assignedIssues = assigned?.totalCount,
                        isLoading = false,
                    ),
                )
            }
        }
    }

    // Unlike loadSummary, this copies the existing summary, so the today and pull request counts
    // set by loadFavorites survive. Only the two attention fields and isLoading change.
    private fun loadAttention() {
        summaryJob = viewModelScope.launch {
            coroutineScope {
                val reviewsResult = async {
                    tolerated { workSearch.search(reviewRequestedQuery(null), 1, 1) }
                }
                val assignedResult = async {
                    tolerated { workSearch.search(assignedQuery(null), 1, 1) }
                }
                val reviews = reviewsResult.await()
                val assigned = assignedResult.await()
                update { content ->
                    content.copy(
                        summary = content.summary.copy(
                            reviewRequested = reviews?.totalCount,
                            assignedIssues = assigned?.totalCount,
                            isLoading = false,
                        ),
                    )
                }
            }
        }
    }

    // Open pull requests where the user's review is requested, optionally narrowed to an owner.
    internal fun reviewRequestedQuery(owner: String?) = WorkSearchQuery(
        scope = WorkScope.REVIEW_REQUESTED,
        state = WorkStateFilter.OPEN,
        type = WorkTypeFilter.PULL_REQUESTS,
        owner = owner,
    )

    // Open issues assigned to the user, optionally narrowed to an owner.
    internal fun assignedQuery(owner: String?) = WorkSearchQuery(
        scope = WorkScope.ASSIGNED_TO_ME,
        state = WorkStateFilter.OPEN,
        type = WorkTypeFilter.ISSUES,
        owner = owner,
    )

    // Reads at most TODAY_MAX_PAGES date-restricted pages of 50, which is 150 items. If page 3
    // still reports a next page, the loop stops with page 4 pending and the result is a lower
    // bound. A null nextPage on page 2 gives exact counts. Failures are not caught here, so one
    // failed page nulls both today counts through tolerated.
    internal suspend fun loadToday(
        login: String,
        source: HomeSource,
        today: LocalDate,
    ): Today {
        val items = mutableListOf<ActivityItem>()
        var page: Int? = 1
        var pages = 0
        while (page != null && pages < TODAY_MAX_PAGES) {
            val result = feedPage(login, source, today, page)
            items += result.items
            page = result.nextPage
            pages += 1
        }
        return Today(todayCountsOf(items, today, zone()), page != null)
    }

    // Organization sources read the organization feed, and Mine and Favorites read the login's
    // user feed, always with FEED_PAGE_SIZE.
    internal suspend fun feedPage(
        login: String,
        source: HomeSource,
        date: LocalDate?,
        page: Int,
    ): Page<ActivityItem> = when (source) {
        is HomeSource.Organization -> activity.listOrganizationFeed(
            organization = source.name,
            date = date,
            page = page,
            pageSize = FEED_PAGE_SIZE,
        )

        HomeSource.Mine, HomeSource.Favorites -> activity.listUserFeed(
            login = login,
            date = date,
            page = page,
            pageSize = FEED_PAGE_SIZE,
        )
    }

    // Returns only the first page of up to 50 organizations. A failed read yields an empty list
    // without caching it.
    internal suspend fun loadOrganizations(): List<OrganizationSummary> {
        knownOrganizations?.let { return it }
        val first = tolerated { organizations.listOrganizations(1, ORGANIZATION_PAGE_SIZE).items }
        if (first != null) knownOrganizations = first
        return first.orEmpty()
    }

    // Any non-cancellation throwable becomes null. Cancellation is rethrown so cancelAll still
    // stops the surrounding work.
    internal suspend fun <T> tolerated(operation: suspend () -> T): T? = try {
        operation()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        null
    }

    // A no-op unless Content is shown, so transforms never see Loading or Error.
    private fun update(transform: (HomeUiState.Content) -> HomeUiState.Content) {
        val current = mutableState.value as? HomeUiState.Content ?: return
        mutableState.value = transform(current)
    }

    // Content and Error remember their source. Other states fall back to the saved setting.
    private fun currentSource(): HomeSource = when (val current = mutableState.value) {
        is HomeUiState.Content -> current.source
        is HomeUiState.Error -> current.source
        else -> HomeSource.decode(savedSource())
    }

    // Only cancels the jobs. The job fields keep their references until they are replaced.
    private fun cancelAll() {
        operation?.cancel()
        summaryJob?.cancel()
        moreJob?.cancel()
    }

    // isLowerBound is true when loadToday stopped at its page cap with pages still left.
    internal class Today(
        val counts: TodayCounts,
        val isLowerBound: Boolean,
    )

    // One repository browser API serves both organizations and favorites, while the other APIs
    // each get their own OkHttpTransport.
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class fails with IllegalArgumentException.
            require(modelClass.isAssignableFrom(HomeViewModel::class.java))
            val config = UBGiteaOAuthDefaults.config
            val tokenProvider = AuthSession.tokenProvider(application)
            val settings = AppSettingsSession.store(application)
            // Passed as a function, so each call re-reads the setting instead of fixing it when
            // the factory builds the model.
            val reactiveRetry = { settings.isReactiveAuthRetryEnabled() }
            val repositoryApi = GiteaRepositoryBrowserApi(
                config = config,
                transport = OkHttpTransport(),
                tokenProvider = tokenProvider,
                reactiveAuthRetryEnabled = reactiveRetry,
            )
            val model = HomeViewModel(
                authGateway = AuthApi(config = config, transport = OkHttpTransport()),
                tokenProvider = tokenProvider,
                activity = GiteaActivityApi(
                    config = config,
                    transport = OkHttpTransport(),
                    tokenProvider = tokenProvider,
                    reactiveAuthRetryEnabled = reactiveRetry,
                ),
                workSearch = GiteaWorkSearchApi(
                    config = config,
                    transport = OkHttpTransport(),
                    tokenProvider = tokenProvider,
                    reactiveAuthRetryEnabled = reactiveRetry,
                ),
                organizations = repositoryApi,
                favorites = repositoryApi,
                savedSource = HomeSourceGetter(settings),
                saveSource = HomeSourceSetter(settings),
            )
            return model as T
        }
    }

    // FAVORITE_FEED_PAGE_SIZE is compared with each favorite feed's size to flag lower-bound today
    // counts. TODAY_MAX_PAGES caps loadToday.
    private companion object {
        const val FEED_PAGE_SIZE = 50
        const val ORGANIZATION_PAGE_SIZE = 50
        const val FAVORITE_FEED_PAGE_SIZE = 20
        const val MAX_FAVORITES_READ = 20
        const val FAVORITES_PAGE_SIZE = 50
        const val TODAY_MAX_PAGES = 3
    }
}
