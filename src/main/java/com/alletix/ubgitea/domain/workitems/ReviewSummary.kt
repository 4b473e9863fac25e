/*
 * One pull request review, as returned page by page from listPullRequestReviews.
 */
package com.alletix.ubgitea.domain.workitems

data class ReviewSummary(
    val id: Long,
    val author: WorkItemAuthor,
    val state: ReviewState,
    val body: String,
    val submittedAtEpochMillis: Long?,
)
