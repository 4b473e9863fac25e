/*
 * One commit's full and short ids, message, author and authoring time in epoch milliseconds.
 */
package com.alletix.ubgitea.domain.model

data class CommitSummary(
    val id: String,
    val shortId: String,
    val message: String,
    val authorName: String,
    val authoredAtEpochMillis: Long,
)
