/*
 * Drives the work-items screen: public actions read the current state to find the target, tab or
 * page, then start one of three loaders that fetch from the repository and publish a new
 * WorkItemsUiState. All loaders share the single operation job and cancel it first, so an older
 * load is stopped before a newer one takes its place. Each loader sets its loading state
 * synchronously before its coroutine starts. Repository failures become WorkItemsError values, and
 * the Factory wires a Gitea-backed repository from the app's auth session and settings.
 */
package com.alletix.ubgitea.feature.workitems

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.workitems.GiteaWorkItemsApi
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.workitems.IssueSummary
import com.alletix.ubgitea.domain.workitems.PullRequestSummary
import com.alletix.ubgitea.domain.workitems.WorkItemsRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Rounds totalCount up to whole pages: 41 items at size 20 give (41 + 19) / 20 = 3, while 0 items
 * give 0, raised to 1 so there is at least one page. Null when the page carries no total count.
 */
private fun <T> Page<T>.totalPages(pageSize: Int): Int? = totalCount?.let { count ->
    ((count + pageSize - 1) / pageSize).coerceAtLeast(1)
}

/**
 * Network failures and plain IOException both count as OFFLINE; any other throwable not matched
 * here falls through to SERVER.
 */
fun Throwable.toWorkItemsError(): WorkItemsError = when (this) {
    is ApiFailure.AuthenticationExpired -> WorkItemsError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> WorkItemsError.PERMISSION_DENIED
    is ApiFailure.NotFound -> WorkItemsError.NOT_FOUND
    is ApiFailure.Unprocessable -> WorkItemsError.UNPROCESSABLE
    is ApiFailure.Network, is IOException -> WorkItemsError.OFFLINE
    else -> WorkItemsError.SERVER
}

class WorkItemsViewModel(
    private val repository: WorkItemsRepository,
) : ViewModel() {
    /**
     * Every action reads this value to decide what to reload, so what an action does depends on
     * which state is showing.
     */
    private val mutableState = MutableStateFlow<WorkItemsUiState>(WorkItemsUiState.Idle)
    val state: StateFlow<WorkItemsUiState> = mutableState.asStateFlow()

    /**
     * Each loader, close and backToList cancel this job before anything else, so at most one load
     * is meant to be running.
     */
    private var operation: Job? = null

    /**
     * Always starts on page 1 of the chosen tab, replacing whatever state was showing.
     */
    fun open(target: WorkItemsTarget, tab: WorkItemsTab = WorkItemsTab.ISSUES) {
        loadList(target, tab, page = 1)
    }

    fun showIssues() {
        showTab(WorkItemsTab.ISSUES)
    }

    fun showPullRequests() {
        showTab(WorkItemsTab.PULL_REQUESTS)
    }

    fun nextPage() {
        moveToPage(relativePage = 1)
    }

    fun previousPage() {
        moveToPage(relativePage = -1)
    }

    /**
     * Works only while a list is showing; from Loading, Empty, an error or a detail state it does
     * nothing. Values below 1 are ignored, but no upper bound is checked against totalPages, so a
     * page past the end is still requested.
     */
    fun goToPage(page: Int) {
        val current = currentPageInfo(mutableState.value) ?: return
        if (page >= 1) {
            loadList(current.first, current.second, page)
        }
    }

    /**
     * Reloads page 1, not the page that failed, since ListError keeps no page number.
     */
    fun retryList() {
        val state = mutableState.value as? WorkItemsUiState.ListError ?: return
        loadList(state.target, state.tab, page = 1)
    }

    /**
     * Uses the target of whatever state is showing; from Idle nothing opens.
     */
    fun openIssue(issue: IssueSummary) {
        val target = currentTarget(mutableState.value) ?: return
        loadIssueDetail(target, issue.number)
    }

    fun openPullRequest(pullRequest: PullRequestSummary) {
        val target = currentTarget(mutableState.value) ?: return
        loadPullRequestDetail(target, pullRequest.number)
    }

    /**
     * Unlike openIssue, the target is passed in, so this also works from Idle.
     */
    fun openItem(target: WorkItemsTarget, number: Long, isPullRequest: Boolean) {
        if (isPullRequest) {
            loadPullRequestDetail(target, number)
        } else {
            loadIssueDetail(target, number)
        }
    }

    /**
     * DetailError.tab records which kind of item failed, so the retry calls the matching loader
     * with the same number.
     */
    fun retryDetail() {
        val state = mutableState.value as? WorkItemsUiState.DetailError ?: return
        when (state.tab) {
            WorkItemsTab.ISSUES -> loadIssueDetail(state.target, state.number)
            WorkItemsTab.PULL_REQUESTS -> loadPullRequestDetail(state.target, state.number)
        }
    }

    /**
     * Cancels first, so even from Idle a pending load stops. From a detail state the tab comes
     * from the item kind, so an issue returns to ISSUES page 1; the earlier list page is not kept.
     */
    fun backToList() {
        operation?.cancel()
        val current = currentTargetAndTab(mutableState.value) ?: return
        loadList(current.first, current.second, page = 1)
    }

    fun close() {
        operation?.cancel()
        mutableState.value = WorkItemsUiState.Idle
    }

    private fun showTab(tab: WorkItemsTab) {
        val target = currentTarget(mutableState.value) ?: return
        loadList(target, tab, page = 1)
    }

    private fun moveToPage(relativePage: Int) {
        val current = currentPageInfo(mutableState.value) ?: return
        // Example: on page 3, previousPage gives 2 and nextPage gives 4; on page 1, previousPage
        // gives 0 and stops below. nextPage does not check hasNextPage.
        val page = current.third + relativePage
        // Pages start at 1; there is nothing before the first page.
        if (page < 1) return
        loadList(current.first, current.second, page)
    }

    private fun loadList(target: WorkItemsTarget, tab: WorkItemsTab, page: Int) {
        operation?.cancel()
        // Set before launching so the UI shows loading at once and actions taken during the fetch
        // still find the target and tab in Loading.
        mutableState.value = WorkItemsUiState.Loading(target, tab)
        operation = viewModelScope.launch {
            try {
                when (tab) {
                    WorkItemsTab.ISSUES -> {
                        val result = repository.listIssues(
                            repository = target.repository,
                            page = page,
                            pageSize = PAGE_SIZE,
                        )
                        // Drops repeated numbers, keeping the first occurrence of each, so one
                        // item never appears twice on a page.
                        val items = result.items.distinctBy { it.number }
                        // Empty only for an empty first page; an empty later page still becomes an
                        // IssueList with no items and keeps its page number, so previousPage still
                        // works.
                        mutableState.value = if (items.isEmpty() && page == 1) {
                            WorkItemsUiState.Empty(target, tab)
                        } else {
                            // hasNextPage follows whether the page has a nextPage value,
                            // independently of totalPages.
                            WorkItemsUiState.IssueList(
                                target = target,
                                items = items,
                                page = page,
                                hasNextPage = result.nextPage != null,
                                totalPages = result.totalPages(PAGE_SIZE),
                            )
                        }
                    }
                    WorkItemsTab.PULL_REQUESTS -> {
                        val result = repository.listPullRequests(
                            repository = target.repository,
                            page = page,
                            pageSize = PAGE_SIZE,
                        )
                        // Same rules as the issues branch: dedupe by number, and Empty only for
                        // page 1.
                        val items = result.items.distinctBy { it.number }
                        mutableState.value = if (items.isEmpty() && page == 1) {
                            WorkItemsUiState.Empty(target, tab)
                        } else {
                            WorkItemsUiState.PullRequestList(
                                target = target,
                                items = items,
                                page = page,
                                hasNextPage = result.nextPage != null,
                                totalPages = result.totalPages(PAGE_SIZE),
                            )
                        }
                    }
                }
            } catch (error: Throwable) {
                // Rethrown so cancellation by a newer load or close ends the coroutine instead of
                // being published as a ListError.
                if (error is CancellationException) throw error
                mutableState.value = WorkItemsUiState.ListError(
                    target = target,
                    tab = tab,
                    type = error.toWorkItemsError(),
                )
            }
        }
    }

    /**
     * Fetches the issue, then its first page of comments, up to PAGE_SIZE, one call after the
     * other; if either fails the whole detail becomes DetailError, so comments never show without
     * their issue.
     */
    private fun loadIssueDetail(target: WorkItemsTarget, number: Long) {
        operation?.cancel()
        mutableState.value = WorkItemsUiState.IssueDetailLoading(target, number)
        operation = viewModelScope.launch {
            try {
                val issue = repository.getIssue(target.repository, number)
                val comments = repository.listIssueComments(
                    repository = target.repository,
                    number = number,
                    page = 1,
                    pageSize = PAGE_SIZE,
                ).items
                mutableState.value = WorkItemsUiState.IssueDetailContent(
                    target = target,
                    detail = issue,
                    comments = comments,
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                mutableState.value = WorkItemsUiState.DetailError(
                    target = target,
                    tab = WorkItemsTab.ISSUES,
                    number = number,
                    type = error.toWorkItemsError(),
                )
            }
        }
    }

    /**
     * Three sequential calls: the pull request, then the first page of reviews and of comments,
     * each capped at PAGE_SIZE; any failure discards what was already fetched and publishes
     * DetailError.
     */
    private fun loadPullRequestDetail(target: WorkItemsTarget, number: Long) {
        operation?.cancel()
        mutableState.value = WorkItemsUiState.PullRequestDetailLoading(target, number)
        operation = viewModelScope.launch {
            try {
                val pullRequest = repository.getPullRequest(target.repository, number)
                val reviews = repository.listPullRequestReviews(
                    repository = target.repository,
                    number = number,
                    page = 1,
                    pageSize = PAGE_SIZE,
                ).items
                val comments = repository.listPullRequestComments(
                    repository = target.repository,
                    number = number,
                    page = 1,
                    pageSize = PAGE_SIZE,
                ).items
                mutableState.value = WorkItemsUiState.PullRequestDetailContent(
                    target = target,
                    detail = pullRequest,
                    reviews = reviews,
                    comments = comments,
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                mutableState.value = WorkItemsUiState.DetailError(
                    target = target,
                    tab = WorkItemsTab.PULL_REQUESTS,
                    number = number,
                    type = error.toWorkItemsError(),
                )
            }
        }
    }

    private fun currentTarget(state: WorkItemsUiState): WorkItemsTarget? {
        return currentTargetAndTab(state)?.first
    }

    /**
     * Maps every state except Idle to a target and tab; detail states report the tab of their item
     * kind, which showTab and backToList use to decide where to go.
     */
    private fun currentTargetAndTab(state: WorkItemsUiState): Pair<WorkItemsTarget, WorkItemsTab>? {
        return when (state) {
            WorkItemsUiState.Idle -> null
            is WorkItemsUiState.Loading -> state.target to state.tab
            is WorkItemsUiState.IssueList -> state.target to WorkItemsTab.ISSUES
            is WorkItemsUiState.PullRequestList -> state.target to WorkItemsTab.PULL_REQUESTS
            is WorkItemsUiState.Empty -> state.target to state.tab
            is WorkItemsUiState.ListError -> state.target to state.tab
            is WorkItemsUiState.IssueDetailLoading -> state.target to WorkItemsTab.ISSUES
            is WorkItemsUiState.IssueDetailContent -> state.target to WorkItemsTab.ISSUES
            is WorkItemsUiState.PullRequestDetailLoading -> state.target to WorkItemsTab.PULL_REQUESTS
            is WorkItemsUiState.PullRequestDetailContent -> state.target to WorkItemsTab.PULL_REQUESTS
            is WorkItemsUiState.DetailError -> state.target to state.tab
        }
    }

    /**
     * Only list states carry a page, so paging actions are ignored while loading, empty, failed or
     * on a detail.
     */
    private fun currentPageInfo(state: WorkItemsUiState): Triple<WorkItemsTarget, WorkItemsTab, Int>? {
        return when (state) {
            is WorkItemsUiState.IssueList -> Triple(state.target, WorkItemsTab.ISSUES, state.page)
            is WorkItemsUiState.PullRequestList -> Triple(state.target, WorkItemsTab.PULL_REQUESTS, state.page)
            else -> null
        }
    }

    /**
     * Builds the view model with a Gitea API repository; require throws IllegalArgumentException
     * when asked for any other ViewModel class.
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(WorkItemsViewModel::class.java))
            val provider = AuthSession.tokenProvider(application)
            // The retry flag is passed as a lambda, so the setting is read from the store each
            // time it is invoked rather than fixed when the repository is built.
            val repository = GiteaWorkItemsApi(
                config = UBGiteaOAuthDefaults.config,
                transport = OkHttpTransport(),
                tokenProvider = provider,
                reactiveAuthRetryEnabled = {
                    AppSettingsSession.store(application).isReactiveAuthRetryEnabled()
                },
            )
            // The unchecked cast is backed by the require check above.
            return WorkItemsViewModel(repository) as T
        }
    }

    private companion object {
        /** Page size used for list and detail requests. */
        const val PAGE_SIZE = 20
    }
}
