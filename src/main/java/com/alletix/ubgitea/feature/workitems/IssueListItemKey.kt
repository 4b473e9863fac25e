/*
 * Builds a lazy list key from both an index and the item stored at that index.
 */
package com.alletix.ubgitea.feature.workitems

class IssueListItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
