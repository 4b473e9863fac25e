package com.alletix.ubgitea.feature.codebrowser

/**
 * Index-only content-type lambda for the entry list, paired with EntryKeyFunction.
 */
class EntryTypeFunction(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up for its bounds check only; every entry has a null content type.
        items[index]
        return null
    }
}
