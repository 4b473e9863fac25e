/*
 * Describes one comparison row: its kind and its nullable left and right line positions.
 */
package com.alletix.ubgitea.feature.compare

import androidx.compose.runtime.Immutable

@Immutable
internal data class CompareRow(
    val kind: CompareRowKind,
    val left: Int?,
    val right: Int?,
)
