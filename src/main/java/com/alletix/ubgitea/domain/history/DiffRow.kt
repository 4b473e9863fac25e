package com.alletix.ubgitea.domain.history

/**
 * One aligned row of a side-by-side diff.
 *
 * A hunk-boundary gap is represented by an entirely-null row, with both
 * [left] and [right] null. See [Gap].
 */
data class DiffRow(
    val left: DiffLine?,
    val right: DiffLine?,
) {
    /**
     * Gap is shared; as a data class, any row with both sides null equals Gap.
     */
    companion object {
        /**
         * An entirely-null row marking a hunk-boundary gap.
         */
        val Gap = DiffRow(left = null, right = null)
    }
}
