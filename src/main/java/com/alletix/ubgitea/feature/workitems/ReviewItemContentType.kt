/*
 * Turns a per-review content-type function into an index-based one by applying contentType to
 * items[index], and the result may be null.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.workitems.ReviewSummary

internal class ReviewItemContentType(
    private val contentType: (ReviewSummary) -> Any?,
    private val items: List<ReviewSummary>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
