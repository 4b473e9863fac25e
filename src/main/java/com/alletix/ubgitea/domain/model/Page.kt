/*
 * Read-only page of results with an optional next page number and total count, created only
 * through of.
 */
package com.alletix.ubgitea.domain.model

import java.util.Collections

class Page<T> private constructor(
    val items: List<T>,
    val nextPage: Int?,
    val totalCount: Int? = null,
) {
    companion object {
        fun <T> of(items: Collection<T>, nextPage: Int?, totalCount: Int? = null): Page<T> {
            require(nextPage == null || nextPage > 0) { "Next page must be positive" }
            require(totalCount == null || totalCount >= 0) { "Total count cannot be negative" }
            // Copies items first, so later edits to the caller's collection never reach the page.
            return Page(Collections.unmodifiableList(ArrayList(items)), nextPage, totalCount)
        }
    }
}
