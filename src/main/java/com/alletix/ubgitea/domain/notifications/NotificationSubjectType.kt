/*
 * Kinds of subject a NotificationSummary can point at.
 */
package com.alletix.ubgitea.domain.notifications

enum class NotificationSubjectType {
    ISSUE,
    PULL_REQUEST,
    COMMIT,
    REPOSITORY,
    OTHER,
}
