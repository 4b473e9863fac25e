/*
 * Full issue record: number, title, state, author, body, label and assignee string lists, plus
 * creation and update times in epoch milliseconds.
 */
package com.alletix.ubgitea.domain.workitems

data class IssueDetail(
    val number: Long,
    val title: String,
    val state: IssueState,
    val author: WorkItemAuthor,
    val body: String,
    val labels: List<String>,
    val assignees: List<String>,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
