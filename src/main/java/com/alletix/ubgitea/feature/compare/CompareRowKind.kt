/*
 * Sorts compare rows into same, changed, left-only or right-only.
 */
package com.alletix.ubgitea.feature.compare

internal enum class CompareRowKind {
    SAME,
    CHANGED,
    LEFT_ONLY,
    RIGHT_ONLY,
}
