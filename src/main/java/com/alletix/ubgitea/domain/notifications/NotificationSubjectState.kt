/*
 * Possible states of the item a notification refers to.
 */
package com.alletix.ubgitea.domain.notifications

enum class NotificationSubjectState {
    OPEN,
    CLOSED,
    MERGED,
    UNKNOWN,
}
