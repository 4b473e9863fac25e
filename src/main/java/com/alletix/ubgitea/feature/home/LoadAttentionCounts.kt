/*
 * Fetches review-requested and assigned counts in parallel, then stores both in the Content
 * summary and clears isLoading.
 */
package com.alletix.ubgitea.feature.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads both attention counts concurrently.
internal suspend fun CoroutineScope.loadAttentionCounts(model: HomeViewModel) {
    val reviewRequested = async { model.reviewRequestedAttentionCount() }
    val assigned = async { model.assignedAttentionCount() }
    // Both requests start before either await.
    val reviewValue = reviewRequested.await()
    val assignedValue = assigned.await()

    // If the state is no longer Content, both counts are discarded.
    val current = model.mutableState.value as? HomeUiState.Content ?: return
    model.mutableState.value = current.copy(
        summary = current.summary.copy(
            reviewRequested = reviewValue,
            assignedIssues = assignedValue,
            isLoading = false,
        ),
    )
}
