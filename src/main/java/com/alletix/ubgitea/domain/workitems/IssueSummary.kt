/*
 * Smaller issue record than IssueDetail; it drops body, labels, assignees and creation time, and
 * adds commentCount.
 */
package com.alletix.ubgitea.domain.workitems

data class IssueSummary(
    val number: Long,
    val title: String,
    val state: IssueState,
    val author: WorkItemAuthor,
    val updatedAtEpochMillis: Long,
    val commentCount: Int,
)
