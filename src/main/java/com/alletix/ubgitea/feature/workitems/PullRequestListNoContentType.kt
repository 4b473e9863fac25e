/*
 * Returns a null content type for every index, but still reads that entry, so an index outside the
 * list throws.
 */
package com.alletix.ubgitea.feature.workitems

class PullRequestListNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
