package com.alletix.ubgitea.feature.home

/**
 * The total of items matching the review-requested search.
 */
internal suspend fun HomeViewModel.reviewRequestedAttentionCount(): Int? =
    tolerated { workSearch.count(reviewRequestedQuery(null)) }
