/*
 * Suspending contract for paging notifications, optionally unread only.
 */
package com.alletix.ubgitea.domain.notifications

import com.alletix.ubgitea.domain.model.Page

interface NotificationsRepository {
    suspend fun listNotifications(
        page: Int,
        pageSize: Int,
        unreadOnly: Boolean,
    ): Page<NotificationSummary>

    /**
     * Returns null unless an implementation overrides it, so null means no count is available, not
     * zero.
     */
    suspend fun countUnread(): Int? = null
}
