/*
 * Loads the home screen's summary counts in parallel and merges them into the content state being
 * shown.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.workitems.WorkSearchQuery
import com.alletix.ubgitea.domain.workitems.WorkTypeFilter
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Waits for all four results and then writes the state once, so the summary appears whole with
 * isLoading false.
 */
internal suspend fun HomeViewModel.loadSummary(
    scope: CoroutineScope,
    login: String,
    source: HomeSource,
    today: LocalDate,
    owner: String,
) {
    // All four loads start in scope before any await, so they run at the same time rather than one
    // after another.
    val todaysAsync = scope.async { tolerated { loadToday(login, source, today) } }
    val openPrsAsync = scope.async {
        tolerated {
            workSearch.count(
                WorkSearchQuery(type = WorkTypeFilter.PULL_REQUESTS, owner = owner),
            )
        }
    }
    val reviewAsync = scope.async { tolerated { workSearch.count(reviewRequestedQuery(owner)) } }
    val assignedAsync = scope.async { tolerated { countAssigned(owner) } }

    val todays = todaysAsync.await()
    // A null result leaves its count null, and todayIsLowerBound becomes false because null ==
    // true is false.
    val summary = HomeSummary(
        todayPushes = todays?.counts?.pushes,
        todayIssuesOpened = todays?.counts?.issuesOpened,
        todayIsLowerBound = todays?.isLowerBound == true,
        openPullRequests = openPrsAsync.await(),
        reviewRequested = reviewAsync.await(),
        assignedIssues = assignedAsync.await(),
        isLoading = false,
    )
    // Only update when the screen already shows content.
    (mutableState.value as? HomeUiState.Content)?.let { content ->
        mutableState.value = content.copy(summary = summary)
    }
}
