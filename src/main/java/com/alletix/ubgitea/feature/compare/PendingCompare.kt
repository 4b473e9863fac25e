package com.alletix.ubgitea.feature.compare

/**
 * A file chosen for one side of a comparison, waiting for its opposite file.
 */
internal data class PendingCompare(
    val file: ComparedFile,
    val side: CompareSide,
)
