/*
 * Full pull request record with PullRequestState, base and head ref strings, an isMergeable flag,
 * and creation and update times in epoch milliseconds.
 */
package com.alletix.ubgitea.domain.workitems

data class PullRequestDetail(
    val number: Long,
    val title: String,
    val state: PullRequestState,
    val author: WorkItemAuthor,
    val body: String,
    val baseRef: String,
    val headRef: String,
    val isMergeable: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
