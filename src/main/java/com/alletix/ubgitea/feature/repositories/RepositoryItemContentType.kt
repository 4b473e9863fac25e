package com.alletix.ubgitea.feature.repositories

private class RepositoryItemContentType(private val items: List<Any?>) :
    (Int) -> Any? {

    // Every item shares the default (null) content type.
    override fun invoke(i: Int): Any? {
        // Reading the item makes an out-of-range index fail here too.
        items[i]
        return null
    }
}
