/*
 * Lists event kinds, each fixed to one ActivityCategory by its constructor argument, so grouping
 * needs no separate lookup.
 */
package com.alletix.ubgitea.domain.activity

/** What kind of thing happened, grouped into an [ActivityCategory]. */
enum class ActivityKind(val category: ActivityCategory) {
    PUSH(ActivityCategory.PUSH),
    /**
     * Tag pushes and branch or tag deletions share PUSH with plain pushes.
     */
    TAG_PUSHED(ActivityCategory.PUSH),
    BRANCH_DELETED(ActivityCategory.PUSH),
    TAG_DELETED(ActivityCategory.PUSH),
    PULL_REQUEST_OPENED(ActivityCategory.PULL_REQUEST),
    PULL_REQUEST_MERGED(ActivityCategory.PULL_REQUEST),
    PULL_REQUEST_CLOSED(ActivityCategory.PULL_REQUEST),
    PULL_REQUEST_REOPENED(ActivityCategory.PULL_REQUEST),
    /**
     * Reviews and comments count as PULL_REQUEST too.
     */
    PULL_REQUEST_APPROVED(ActivityCategory.PULL_REQUEST),
    PULL_REQUEST_CHANGES_REQUESTED(ActivityCategory.PULL_REQUEST),
    PULL_REQUEST_COMMENTED(ActivityCategory.PULL_REQUEST),
    ISSUE_OPENED(ActivityCategory.ISSUE),
    ISSUE_CLOSED(ActivityCategory.ISSUE),
    ISSUE_REOPENED(ActivityCategory.ISSUE),
    ISSUE_COMMENTED(ActivityCategory.ISSUE),
    /**
     * Releases, repository creation and the catch-all share OTHER.
     */
    RELEASE_PUBLISHED(ActivityCategory.OTHER),
    REPOSITORY_CREATED(ActivityCategory.OTHER),
    OTHER(ActivityCategory.OTHER),
}
