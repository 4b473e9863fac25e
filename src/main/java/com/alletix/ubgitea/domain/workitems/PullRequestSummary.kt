/*
 * Immutable row data for one pull request in a paged listing.
 */
package com.alletix.ubgitea.domain.workitems

data class PullRequestSummary(
    val number: Long,
    val title: String,
    val state: PullRequestState,
    val author: WorkItemAuthor,
    val updatedAtEpochMillis: Long,
    val commentCount: Int,
)
