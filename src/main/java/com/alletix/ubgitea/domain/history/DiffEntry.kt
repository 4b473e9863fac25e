package com.alletix.ubgitea.domain.history

/**
 * One row of a side-by-side diff.
 *
 * A row with [hunkLabel] non-null is a hunk-boundary header rather than an
 * ordinary line row.
 */
data class DiffEntry(
    val left: DiffLine?,
    val right: DiffLine?,
    /**
     * Line number on the old (left) side, or null when there is no
     * corresponding old line.
     */
    val leftNumber: Int? = null,
    /**
     * Line number on the new (right) side, or null when there is no
     * corresponding new line.
     */
    val rightNumber: Int? = null,
    /**
     * Non-null for a hunk-boundary header row. Null for an ordinary row.
     */
    val hunkLabel: String? = null,
) {
    /**
     * A header row is recognised by hunkLabel alone, whatever left and right hold.
     */
    val isHunkHeader: Boolean get() = hunkLabel != null
    /**
     * True when either side is Removed or Added; a row with only Context or null sides is not a
     * change.
     */
    val isChange: Boolean get() = left is DiffLine.Removed || right is DiffLine.Added
}
