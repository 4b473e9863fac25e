/*
 * Fixed set of states that a ReviewSummary reports per review.
 */
package com.alletix.ubgitea.domain.workitems

enum class ReviewState {
    PENDING,
    APPROVED,
    REQUEST_CHANGES,
    COMMENT,
    REQUEST_REVIEW,
    OTHER,
}
