/*
 * Names the side of a comparison that a pinned file goes to.
 */
package com.alletix.ubgitea.feature.compare

internal enum class CompareSide {
    LEFT,
    RIGHT,
}
