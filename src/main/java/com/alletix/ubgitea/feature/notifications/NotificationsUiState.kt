package com.alletix.ubgitea.feature.notifications

import com.alletix.ubgitea.domain.notifications.NotificationSummary
import java.util.Collections

sealed interface NotificationsUiState {
    data object Idle : NotificationsUiState

    data object Loading : NotificationsUiState

    class Content(
        items: List<NotificationSummary>,
        val page: Int,
        val hasNextPage: Boolean,
        val unreadOnly: Boolean,
    ) : NotificationsUiState {
        // Defensive read-only copy so later changes to the source list don't leak into the state.
        val items: List<NotificationSummary> = Collections.unmodifiableList(items.toList())
    }

    data class Empty(
        val unreadOnly: Boolean,
    ) : NotificationsUiState

    data class Error(
        val type: NotificationsError,
        val unreadOnly: Boolean,
    ) : NotificationsUiState
}
