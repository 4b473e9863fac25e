/*
 * Drives the work search screen through one path: every entry point calls load. Load cancels the
 * running search job, publishes Loading with the requested query, then fetches one page from the
 * repository and publishes Empty, Content or Error. The current query exists only inside the
 * published state, so the selectors and refresh read it from there, and any query change restarts
 * at page 1. Paging works only from a Content state, and close cancels the job and returns to
 * Idle. Factory builds the repository from the Gitea work search API.
 */
package com.alletix.ubgitea.feature.work

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.workitems.GiteaWorkSearchApi
import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.domain.workitems.WorkSearchQuery
import com.alletix.ubgitea.domain.workitems.WorkSearchRepository
import com.alletix.ubgitea.domain.workitems.WorkStateFilter
import com.alletix.ubgitea.domain.workitems.WorkTypeFilter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 현재 WorkSearchQuery를 직접 소유하고, 새 조회를 시작할 때 이전 조회 작업을 취소합니다.
 */
class WorkViewModel(
    private val repository: WorkSearchRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow<WorkUiState>(WorkUiState.Idle())
    val state: StateFlow<WorkUiState> = mutableState.asStateFlow()
    /**
     * Holds the latest launched search so the next load or close can cancel it.
     */
    private var operation: Job? = null

    /** Idle 상태일 때만 현재 query로 첫 페이지를 조회합니다. */
    fun open() {
        if (mutableState.value is WorkUiState.Idle) load(mutableState.value.query, page = 1)
    }

    /** 지정한 범위와 유형으로 첫 페이지를 새로 조회합니다. */
    fun open(scope: WorkScope, type: WorkTypeFilter = WorkTypeFilter.ALL) {
        val requested = WorkSearchQuery(scope = scope, type = type)
        load(requested, page = 1)
    }

    /**
     * Re-runs the query carried by the current state, including an Error state, always from page
     * 1.
     */
    fun refresh() = load(mutableState.value.query, page = 1)

    /** 범위 변경은 첫 페이지부터 다시 조회합니다. */
    fun selectScope(scope: WorkScope) = changeQuery { it.copy(scope = scope) }

    fun selectState(state: WorkStateFilter) = changeQuery { it.copy(state = state) }

    fun selectType(type: WorkTypeFilter) = changeQuery { it.copy(type = type) }

    fun nextPage() {
        val current = mutableState.value as? WorkUiState.Content ?: return
        // hasNextPage is true when the repository returned a non-null nextPage; for example,
        // Content on page 2 with a next page loads page 3 with the same query.
        if (current.hasNextPage) load(current.query, current.page + 1)
    }

    fun previousPage() {
        val current = mutableState.value as? WorkUiState.Content ?: return
        // On page 1 this does nothing, and in Idle, Loading, Empty or Error both paging calls
        // return early.
        if (current.page > 1) load(current.query, current.page - 1)
    }

    fun close() {
        operation?.cancel()
        // Idle() also resets the query to WorkSearchQuery defaults, so a later open() without
        // arguments does not reuse the last selection.
        mutableState.value = WorkUiState.Idle()
    }

    private fun changeQuery(transform: (WorkSearchQuery) -> WorkSearchQuery) {
        val before = mutableState.value.query
        // While Loading, before is the query still being fetched, so a change is compared against
        // that pending query.
        val changed = transform(before)
        // query가 같아도 오류 상태라면 다시 조회합니다.
        if (changed != before || mutableState.value is WorkUiState.Error) load(changed, page = 1)
    }

    private fun load(query: WorkSearchQuery, page: Int) {
        // Cancels the previous search before publishing Loading; coroutine cancellation is
        // cooperative and takes effect at suspension points inside the search.
        operation?.cancel()
        mutableState.value = WorkUiState.Loading(query)
        operation = viewModelScope.launch {
            try {
                val result = repository.search(query, page, PAGE_SIZE)
                // Only an empty first page means no results; an empty later page, such as page 3,
                // stays Content so the user can page back.
                mutableState.value = if (result.items.isEmpty() && page == 1) {
                    WorkUiState.Empty(query)
                } else {
                    WorkUiState.Content(query, result.items, page, result.nextPage != null,
                        result.totalCount)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so a cancelled search ends without being published as an Error; this
                // branch must come before the Throwable catch.
                throw cancellation
            } catch (failure: Throwable) {
                // Any other failure is mapped through toWorkError and keeps the query for refresh
                // or changeQuery to retry.
                mutableState.value = WorkUiState.Error(query, failure.toWorkError())
            }
        }
    }

    /**
     * Wires the API with the OAuth config, an HTTP transport, the session token provider and a
     * lambda that reads the reactive auth retry setting when invoked.
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for classes that WorkViewModel cannot be assigned
            // to, which is what makes the unchecked cast below hold.
            require(modelClass.isAssignableFrom(WorkViewModel::class.java))
            return WorkViewModel(
                GiteaWorkSearchApi(
                    UBGiteaOAuthDefaults.config, OkHttpTransport(), AuthSession.tokenProvider(application),
                    reactiveAuthRetryEnabled = {
                        AppSettingsSession.store(application).isReactiveAuthRetryEnabled()
                    },
                ),
            ) as T
        }
    }

    private companion object {
        /**
         * Page size sent with every search request.
         */
        const val PAGE_SIZE = 20
    }
}
