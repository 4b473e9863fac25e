/*
 * Turns a key function that takes an item into one that takes an index, for lazy list keys.
 */
package com.alletix.ubgitea.feature.workitems

class PullRequestItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
