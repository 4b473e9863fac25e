/*
 * Pairs patch text with a flag telling whether it was truncated.
 */
package com.alletix.ubgitea.domain.history

data class BoundedPatch(
    val text: String,
    val isTruncated: Boolean,
)
