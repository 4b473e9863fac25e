/*
 * Maps a review summary to its Long id, so the mapping can be passed as a function value.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.workitems.ReviewSummary

private object PullRequestReviewIdRef : (ReviewSummary) -> Long {
    override fun invoke(review: ReviewSummary): Long = review.id
}
