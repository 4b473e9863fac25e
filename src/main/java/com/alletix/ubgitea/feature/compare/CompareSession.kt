/*
 * Holds one finished comparison, and differences is derived once, at construction, from its rows.
 */
package com.alletix.ubgitea.feature.compare

internal class CompareSession(
    val left: ComparedFile,
    val right: ComparedFile,
    val leftLines: List<String>,
    val rightLines: List<String>,
    val rows: List<CompareRow>,
) {
    val differences: List<Int> = differenceStarts(rows)
}
