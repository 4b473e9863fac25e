/*
 * Builds a row-by-row alignment of two line lists for side-by-side display. compareLines strips
 * the common prefix and suffix and asks sharedLines for matched line pairs in the middle. It then
 * walks those anchors, and addBlock turns each gap between them into changed or one-sided rows.
 * sharedLines runs a bounded Myers search forward, snapshots each distance's frontier, and
 * backtracks through the snapshots to recover the matches.
 */
package com.alletix.ubgitea.feature.compare

private const val DEFAULT_MAX_EDITS = 3_000

/**
 * A lightweight Myers diff. Common leading and trailing lines become unchanged
 * rows; the middle is aligned on shared lines and the blocks between them are
 * expanded into changed, left-only or right-only rows.
 */
internal fun compareLines(
    left: List<String>,
    right: List<String>,
    maxEdits: Int = DEFAULT_MAX_EDITS,
): List<CompareRow> {
    var s = 0
    while (s < left.size && s < right.size && left[s] == right[s]) s++
    var e = 0
    // The suffix is capped by what the prefix left over, so no line is counted twice; left [a, a]
    // against right [a] gives s = 1 and e = 0.
    while (e < left.size - s && e < right.size - s &&
        left[left.size - 1 - e] == right[right.size - 1 - e]
    ) {
        e++
    }

    val rows = ArrayList<CompareRow>(maxOf(left.size, right.size) + 16)
    for (i in 0 until s) {
        rows += CompareRow(CompareRowKind.SAME, i, i)
    }

    var leftStart = 0
    var rightStart = 0
    val leftMiddle = left.subList(s, left.size - e)
    val rightMiddle = right.subList(s, right.size - e)
    // The appended pair lies just past both middles and flushes the gap after the last shared
    // line; the size check below keeps it from becoming a SAME row.
    val anchors = sharedLines(leftMiddle, rightMiddle, maxEdits) +
        (leftMiddle.size to rightMiddle.size)
    for ((leftAnchor, rightAnchor) in anchors) {
        val a = s + leftAnchor
        val b = s + rightAnchor
        addBlock(rows, leftStart + s, a, rightStart + s, b)
        if (leftAnchor < leftMiddle.size) {
            rows += CompareRow(CompareRowKind.SAME, a, b)
        }
        leftStart = leftAnchor + 1
        rightStart = rightAnchor + 1
    }
    for (i in 0 until e) {
        rows += CompareRow(CompareRowKind.SAME, left.size - e + i, right.size - e + i)
    }
    return rows
}

/**
 * Returns the row index where each run of differing rows begins; SAME, CHANGED, LEFT_ONLY, SAME,
 * RIGHT_ONLY gives [1, 4].
 */
internal fun differenceStarts(rows: List<CompareRow>): List<Int> =
    rows.indices.filter { index ->
        rows[index].kind != CompareRowKind.SAME &&
            (index == 0 || rows[index - 1].kind == CompareRowKind.SAME)
    }

private fun addBlock(
    rows: MutableList<CompareRow>,
    leftFrom: Int,
    leftTo: Int,
    rightFrom: Int,
    rightTo: Int,
) {
    val removed = leftTo - leftFrom
    val added = rightTo - rightFrom
    // Pairs gap lines in order: the first min(removed, added) rows become CHANGED and the rest are
    // one-sided, so 3 left lines against 1 right line give one CHANGED row and two LEFT_ONLY rows.
    for (i in 0 until maxOf(removed, added)) {
        rows += when {
            i < removed && i < added -> CompareRow(
                CompareRowKind.CHANGED,
                leftFrom + i,
                rightFrom + i,
            )
            i < removed -> CompareRow(CompareRowKind.LEFT_ONLY, leftFrom + i, null)
            else -> CompareRow(CompareRowKind.RIGHT_ONLY, null, rightFrom + i)
        }
    }
}

private fun sharedLines(
    a: List<String>,
    b: List<String>,
    maxEdits: Int,
): List<Pair<Int, Int>> {
    val total = a.size + b.size
    // With no matches returned, either because a side is empty or because no path fits within
    // maxEdits, the caller emits the whole middle as one block.
    if (a.isEmpty() || b.isEmpty()) return emptyList()

    val maxDistance = minOf(total, maxEdits)
    val offset = maxDistance + 1
    // vector[offset + k] holds the furthest index into a reached on diagonal k = x - y; the two
    // spare slots keep the k ± 1 reads in bounds at the outermost diagonals.
    val vector = IntArray(maxDistance * 2 + 3)
    val frontiers = ArrayList<IntArray>()
    var finalDistance = -1

    search@ for (distance in 0..maxDistance) {
        var diagonal = -distance
        while (diagonal <= distance) {
            // Continue from diagonal k + 1, consuming a line of b, when that reaches further or
            // when k = -distance; otherwise continue from k - 1, consuming a line of a.
            val horizontal =
                if (diagonal == -distance ||
                    (diagonal != distance && vector[offset + diagonal - 1] < vector[offset + diagonal + 1])
                ) {
                    vector[offset + diagonal + 1]
                } else {
                    vector[offset + diagonal - 1] + 1
                }
            var horizontalIndex = horizontal
            var verticalIndex = horizontalIndex - diagonal
            while (horizontalIndex < a.size &&
                verticalIndex < b.size &&
                a[horizontalIndex] == b[verticalIndex]
            ) {
                horizontalIndex++
                verticalIndex++
            }
            vector[offset + diagonal] = horizontalIndex
            if (horizontalIndex >= a.size && verticalIndex >= b.size) {
                frontiers += vector.copyOfRange(offset - distance, offset + distance + 1)
                finalDistance = distance
                break@search
            }
            diagonal += 2
        }
        // Each snapshot keeps diagonals -distance..distance, so frontiers[d] has 2d + 1 entries.
        frontiers += vector.copyOfRange(offset - distance, offset + distance + 1)
    }
    if (finalDistance < 0) return emptyList()

    val reversed = ArrayList<Pair<Int, Int>>()
    var x = a.size
    var y = b.size
    var distance = finalDistance
    // Repeat the forward choice on the previous frontier to find where this step started, record
    // the diagonal run before it as matched pairs, then jump to that start.
    while (distance > 0) {
        val frontier = frontiers[distance - 1]
        val diagonal = x - y
        val previousDiagonal =
            if (diagonal == -distance ||
                (diagonal != distance &&
                    frontierAt(frontier, distance, diagonal - 1) <
                    frontierAt(frontier, distance, diagonal + 1))
            ) {
                diagonal + 1
            } else {
                diagonal - 1
            }
        val previousX = frontierAt(frontier, distance, previousDiagonal)
        val previousY = previousX - previousDiagonal
        while (x > previousX && y > previousY) {
            x--
            y--
            reversed += x to y
        }
        x = previousX
        y = previousY
        distance--
    }
    // What remains is the distance-0 run from the origin, whose pairs also match.
    while (x > 0 && y > 0) {
        x--
        y--
        reversed += x to y
    }
    reversed.reverse()
    return reversed
}

/**
 * frontiers[d - 1] spans diagonals -(d - 1)..(d - 1), so diagonal k sits at index k + d - 1.
 */
private fun frontierAt(frontier: IntArray, distance: Int, diagonal: Int): Int =
    frontier[diagonal + distance - 1]
