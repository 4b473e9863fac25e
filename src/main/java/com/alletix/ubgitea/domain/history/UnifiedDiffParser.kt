package com.alletix.ubgitea.domain.history

/**
 * 전체 unified diff 텍스트를 파일별 diff 행으로 파싱하는 순수 도메인 유틸.
 *
 * ## unified diff 서식 규약
 * - 파일 구역은 `diff --git a/X b/X` 헤더로 시작한다.
 * - 경로는 헤더가 아니라 `--- ` (old) / `+++ ` (new) 줄에서 읽는다 — 신규 파일은 old가 `/dev/null`이다.
 * - hunk 헤더 `@@ -a,b +c,d @@ 함수명` — 좌(`a`)/우(`c`) 시작 *줄번호* 확보.
 * - hunk 본문은 `+`/`-`/` ` 접두사 줄. `-`/`+`가 연이으면 "변경 구간": 좌/우를 row 단위로 짝지어
 *   짧은 쪽 칸을 null로 채운다([flushChangeRun]). `\ No newline at end of file`은 무시.
 * - 새 파일 구역은 `diff --git` 헤더가 연다.
 */
object UnifiedDiffParser {

    // hunk 헤더: 좌 시작 줄번호, 우 시작 줄번호, `@@` 뒤 텍스트(함수명)를 캡처한다.
    private val hunkHeader = Regex("""^@@ -(\d+)(?:,\d+)? \+(\d+)(?:,\d+)? @@(.*)$""")

    /**
     * [combinedPatch](전체 unified diff 텍스트)에서 [path] 파일의 diff 행만 추출한다.
     * 삭제/추가 구간은 1:1로 짝지어 한 행에 양쪽을 두고, hunk 사이에는 간격 행을 넣는다.
     *
     * [path]가 없는 파일로 요청되면 빈 목록을 반환한다(예외를 던지지 않음).
     */
    fun parseFile(combinedPatch: String, path: String): List<DiffRow> {
        // If several sections share the path, only the first is used.
        val section = splitIntoFileSections(combinedPatch).firstOrNull { sectionPath(it) == path }
            ?: return emptyList()
        val rows = mutableListOf<DiffRow>()
        parseHunks(section).forEachIndexed { index, hunk ->
            if (index > 0) rows += DiffRow.Gap
            rows += hunkToRows(hunk)
        }
        return rows
    }

    /**
     * [path] 파일의 diff 줄을 [DiffEntry] 목록으로 추출한다. 각 hunk 앞에 헤더 항목(함수명, 없으면
     * 헤더 줄 전체)을 두고, 각 행에는 좌/우 줄번호를 매긴다. 빠진 쪽 칸과 줄번호는 null로 둔다.
     *
     * [path]가 없는 파일로 요청되면 빈 목록을 반환한다.
     */
    fun parseFileEntries(combinedPatch: String, path: String): List<DiffEntry> {
        val section = splitIntoFileSections(combinedPatch).firstOrNull { sectionPath(it) == path }
            ?: return emptyList()
        val hunkHeaders = section.filter { it.startsWith("@@") }
        val out = mutableListOf<DiffEntry>()
        parseHunks(section).forEachIndexed { index, hunk ->
            val header = hunkHeaders.getOrNull(index).orEmpty()
            val groups = hunkHeader.find(header)?.groupValues
            var leftNo: Int? = groups?.get(1)?.toIntOrNull()
            var rightNo: Int? = groups?.get(2)?.toIntOrNull()
            val function = groups?.get(3)?.trim()?.ifEmpty { null } ?: header.trim()
            out += DiffEntry(null, null, hunkLabel = function)
            hunkToRows(hunk).forEach { row ->
                // Each side takes its current number and then advances by one, but only when that
                // side has a line. For @@ -10,2 +20,3 @@, a removed/added pair gets 10 and 20, and
                // the next context row gets 11 and 21.
                out += DiffEntry(
                    row.left,
                    row.right,
                    if (row.left != null) leftNo.also { leftNo = it?.plus(1) } else null,
                    if (row.right != null) rightNo.also { rightNo = it?.plus(1) } else null,
                )
            }
        }
        return out
    }

    private fun splitIntoFileSections(patch: String): List<MutableList<String>> {
        val sections = mutableListOf<MutableList<String>>()
        patch.lineSequence().forEach { line ->
            if (line.startsWith("diff --git ")) {
                sections += mutableListOf(line)
            } else if (sections.isNotEmpty()) {
                sections.last().add(line)
            }
        }
        return sections
    }

    private fun sectionPath(section: List<String>): String? {
        // "+++ b/path" 우선, 없으면 "--- a/path". 신규 파일은 "--- /dev/null".
        val fromPlus = section.firstOrNull { it.startsWith("+++ ") }
            ?.let { stripDiffPathPrefix(it, "+++ ") }
        // A deleted file has "+++ /dev/null", so its path comes from the "---" line.
        if (fromPlus != null) return fromPlus
        return section.firstOrNull { it.startsWith("--- ") }?.let { stripDiffPathPrefix(it, "--- ") }
    }

    private fun stripDiffPathPrefix(line: String, marker: String): String? {
        val raw = line.removePrefix(marker).trim()
        if (raw == "/dev/null") return null
        return raw.removePrefix(if (marker == "+++ ") "b/" else "a/")
    }

    private fun parseHunks(section: List<String>): List<List<DiffLine>> {
        val hunks = mutableListOf<MutableList<DiffLine>>()
        section.forEach { line ->
            when {
                line.startsWith("@@") -> hunks.add(mutableListOf())
                // This check comes before the prefix checks, so the "---"/"+++" header lines are
                // never read as removed or added lines.
                hunks.isEmpty() -> Unit // "@@" 전 줄(헤더)은 무시
                line.startsWith("+") -> hunks.last() += DiffLine.Added(line.substring(1))
                line.startsWith("-") -> hunks.last() += DiffLine.Removed(line.substring(1))
                line.startsWith(" ") -> hunks.last() += DiffLine.Context(line.substring(1))
                // "\ No newline at end of file" 등은 무시
            }
        }
        return hunks
    }

    private fun hunkToRows(hunk: List<DiffLine>): List<DiffRow> {
        val rows = mutableListOf<DiffRow>()
        val minusRun = mutableListOf<DiffLine.Removed>()
        val plusRun = mutableListOf<DiffLine.Added>()
        hunk.forEach { line ->
            when (line) {
                is DiffLine.Removed -> minusRun += line
                is DiffLine.Added -> plusRun += line
                is DiffLine.Context -> {
                    flushChangeRun(minusRun, plusRun, rows)
                    rows += DiffRow(line, line)
                }
            }
        }
        // Emits a change run that ends the hunk with no context line after it.
        flushChangeRun(minusRun, plusRun, rows)
        return rows
    }

    private fun flushChangeRun(
        minusRun: MutableList<DiffLine.Removed>,
        plusRun: MutableList<DiffLine.Added>,
        out: MutableList<DiffRow>,
    ) {
        val n = maxOf(minusRun.size, plusRun.size)
        // Pairs by position: 3 removed and 1 added give 3 rows, with the right cell null in the
        // last two.
        repeat(n) { i -> out += DiffRow(minusRun.getOrNull(i), plusRun.getOrNull(i)) }
        // Clearing lets the caller reuse the same lists for the next run.
        minusRun.clear()
        plusRun.clear()
    }
}
