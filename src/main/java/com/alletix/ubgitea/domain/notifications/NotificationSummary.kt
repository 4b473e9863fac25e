/*
 * One notification as paged by NotificationsRepository; subjectNumber may be null, and
 * updatedAtEpochMillis counts milliseconds since the epoch.
 */
package com.alletix.ubgitea.domain.notifications

data class NotificationSummary(
    val id: Long,
    val repositoryOwner: String,
    val repositoryName: String,
    val title: String,
    val subjectType: NotificationSubjectType,
    val subjectState: NotificationSubjectState,
    val subjectNumber: Long?,
    val isUnread: Boolean,
    val updatedAtEpochMillis: Long,
)
