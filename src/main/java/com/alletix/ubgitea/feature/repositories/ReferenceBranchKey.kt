/*
 * Builds each item's key by passing its index and value to key.
 */
package com.alletix.ubgitea.feature.repositories

private class ReferenceBranchKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {

    override fun invoke(i: Int): Any = key(i, items[i])
}
