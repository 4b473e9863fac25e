/*
 * Builds each entry's lazy-list key by passing its index and item to key.
 */
package com.alletix.ubgitea.feature.codebrowser

class EntryKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
