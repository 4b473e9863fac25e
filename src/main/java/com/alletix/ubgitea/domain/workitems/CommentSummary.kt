/*
 * Value type holding one comment's id, author, body text and epoch-millisecond timestamps.
 */
package com.alletix.ubgitea.domain.workitems

data class CommentSummary(
    val id: Long,
    val author: WorkItemAuthor,
    val body: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
