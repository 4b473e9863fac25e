package com.alletix.ubgitea.feature.home

/**
 * The total of items matching the assigned search.
 */
internal suspend fun HomeViewModel.assignedAttentionCount(): Int? {
    // The count may be null, so callers must not read it as zero.
    return tolerated { workSearch.count(assignedQuery(null)) }
}
