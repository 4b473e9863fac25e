package com.alletix.ubgitea.feature.codebrowser

/**
 * Index-only content-type lambda for CSV rows, paired with CsvKeyFunction.
 */
class CsvTypeFunction(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The row is looked up for its bounds check only; every row has a null content type.
        items[index]
        return null
    }
}
