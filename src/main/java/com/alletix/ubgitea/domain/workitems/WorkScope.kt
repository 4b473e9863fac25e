/*
 * Whose work items a WorkSearchQuery covers; EVERYONE is the query default.
 */
package com.alletix.ubgitea.domain.workitems

enum class WorkScope {
    EVERYONE,
    REVIEW_REQUESTED,
    ASSIGNED_TO_ME,
    CREATED_BY_ME,
}
