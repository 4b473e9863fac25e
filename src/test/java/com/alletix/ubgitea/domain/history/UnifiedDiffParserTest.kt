/*
 * Checks that the diff parser picks one file out of a multi-file patch, pairs removed and added
 * lines side by side, and numbers each side from the hunk header. The shared patch holds two hunks
 * for README.md and one for other.txt. The other.txt lines must not appear in the README rows.
 */
package com.alletix.ubgitea.domain.history

import org.junit.Assert.assertEquals
import org.junit.Test

class UnifiedDiffParserTest {
    private val patch = """
        diff --git a/README.md b/README.md
        --- a/README.md
        +++ b/README.md
        @@ -1,3 +1,3 @@ intro
         keep
        -old one
        -old two
        +new one
         tail
        @@ -10,1 +10,2 @@
         ten
        +eleven
        diff --git a/other.txt b/other.txt
        --- a/other.txt
        +++ b/other.txt
        @@ -1 +1 @@
        -x
        +y
    """.trimIndent()

    @Test
    fun pairsRemovedWithAddedLinesAndSeparatesHunksWithAGap() {
        // In the first hunk two removals meet one addition. The first pair shares a row, and the
        // extra removal gets no right side. A Gap row separates the two hunks.
        val rows = UnifiedDiffParser.parseFile(patch, "README.md")

        assertEquals(
            listOf(
                DiffRow(DiffLine.Context("keep"), DiffLine.Context("keep")),
                DiffRow(DiffLine.Removed("old one"), DiffLine.Added("new one")),
                DiffRow(DiffLine.Removed("old two"), null),
                DiffRow(DiffLine.Context("tail"), DiffLine.Context("tail")),
                DiffRow.Gap,
                DiffRow(DiffLine.Context("ten"), DiffLine.Context("ten")),
                DiffRow(null, DiffLine.Added("eleven")),
            ),
            rows,
        )
        // A path that is absent from the patch yields an empty list.
        assertEquals(emptyList<DiffRow>(), UnifiedDiffParser.parseFile(patch, "missing.txt"))
    }

    @Test
    fun numbersEachSideFromItsHunkHeader() {
        val entries = UnifiedDiffParser.parseFileEntries(patch, "README.md")

        // The label of the first hunk is the text that follows its header.
        assertEquals("intro", entries[0].hunkLabel)
        assertEquals("a header without a function name labels its hunk", "@@ -10,1 +10,2 @@", entries[5].hunkLabel)
        // Counting starts at -1/+1. A removal advances only the left number, so "old two" is 3
        // with no right number, and "tail" is 4 on the left and 3 on the right.
        assertEquals(listOf(1 to 1, 2 to 2, 3 to null, 4 to 3), entries.subList(1, 5).map { it.leftNumber to it.rightNumber })
        // The second hunk starts at 10. After the context line "ten", the added line is number 11
        // on the right and has no left number.
        assertEquals(null to 11, entries.last().leftNumber to entries.last().rightNumber)
    }
}
