/*
 * Turns a per-review key function into an index-based one by returning key(items[index]), which is
 * never null.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.workitems.ReviewSummary

internal class ReviewItemKey(
    private val key: (ReviewSummary) -> Any,
    private val items: List<ReviewSummary>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
