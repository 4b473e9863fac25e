package com.alletix.ubgitea.feature.codebrowser.content

import com.alletix.ubgitea.domain.model.RepositoryPath

private val HEADER_EXTENSIONS = listOf("h", "hpp", "hh", "hxx")
private val SOURCE_EXTENSIONS = listOf("cpp", "cc", "cxx", "c")

/** 파일 내 검색 — 리터럴 부분 문자열(기본은 대소문자 구분 없음), 라인 단위. */
fun findMatches(
    lines: List<String>,
    query: String,
    ignoreCase: Boolean = true,
): List<SearchMatch> {
    // An empty query would match at every index without advancing, so it returns nothing instead.
    if (query.isEmpty()) return emptyList()
    val result = mutableListOf<SearchMatch>()
    lines.forEachIndexed { lineIndex, line ->
        var from = 0
        while (true) {
            val found = line.indexOf(query, startIndex = from, ignoreCase = ignoreCase)
            if (found < 0) break
            result += SearchMatch(lineIndex, found, found + query.length)
            // Resuming at the match end keeps matches non-overlapping: "aa" in "aaaa" gives two
            // matches, not three.
            from = found + query.length
        }
    }
    return result
}

/** 현재 라인 이후(포함)에서 처음 만나는 매치 인덱스 — 없으면 0(처음으로 순환). */
fun firstMatchFrom(
    matches: List<SearchMatch>,
    line: Int,
): Int = matches.indexOfFirst { it.line >= line }.let { if (it < 0) 0 else it }

/** 사용자가 입력한 줄 번호 파싱 — 1부터 lineCount 범위 밖이면 null. 앞의 `:`(vim 관습)는 무시. */
fun parseLineNumber(
    input: String,
    lineCount: Int,
): Int? {
    val number = input.trim().removePrefix(":").toIntOrNull() ?: return null
    // ":12" gives 12; 0, negative or past lineCount gives null.
    return number.takeIf { it in 1..lineCount }
}

/** 확장자로 C/C++ 파일 역할을 판정. 그 외 확장자는 null. */
fun cppRoleOf(path: RepositoryPath): CppFileRole? {
    val extension = path.extension()
    return when (extension) {
        in HEADER_EXTENSIONS -> CppFileRole.HEADER
        in SOURCE_EXTENSIONS -> CppFileRole.SOURCE
        else -> null
    }
}

/**
 * 현재 파일의 짝(헤더↔소스) 경로를 [siblings]에서 찾는다 — 확장자를 뺀 경로가 일치하면 짝.
 * 짝 확장자 목록의 순서대로 우선한다. C/C++이 아니면, 짝이 없으면 null.
 */
fun counterpartOf(
    path: RepositoryPath,
    siblings: List<RepositoryPath>,
): RepositoryPath? {
    val role = cppRoleOf(path) ?: return null
    val targetExtensions = when (role) {
        CppFileRole.HEADER -> SOURCE_EXTENSIONS
        CppFileRole.SOURCE -> HEADER_EXTENSIONS
    }
    // The whole path, directory included, must match, so "src/a.h" pairs with "src/a.cpp" but
    // never with "lib/a.cpp".
    val pathWithoutExt = path.value.substringBeforeLast('.')
    // List order sets priority: a header prefers a ".cpp" sibling over a ".c" one.
    return targetExtensions.firstNotNullOfOrNull { targetExtension ->
        siblings.firstOrNull { candidate ->
            candidate != path &&
                candidate.extension() == targetExtension &&
                candidate.value.substringBeforeLast('.') == pathWithoutExt
        }
    }
}

/** 파일 이름의 마지막 `.` 뒤 확장자(소문자). 없으면 빈 문자열. */
private fun RepositoryPath.extension(): String =
    value.substringAfterLast('/').substringAfterLast('.', "").lowercase()

/**
 * 세그먼트 오프셋에 있는 단어(식별자) — 단어 문자([isWordCharacter]) 시퀀스.
 * 오프셋 위치나 바로 앞에 단어가 없거나, 단어가 숫자로 시작하면 null.
 */
fun String.wordAt(
    offset: Int,
): String? {
    val line = this
    if (line.isEmpty()) return null
    // The offset may equal the line length, where it marks the end of a final word.
    val safe = offset.coerceIn(0, line.length)
    // 오프셋이 단어 한가운데가 아니라 바로 뒤(끝 경계)일 수 있어 양쪽을 확인한다.
    val anchor = when {
        safe != line.length && isWordCharacter(line[safe]) -> safe
        safe > 0 && isWordCharacter(line[safe - 1]) -> safe - 1
        else -> return null
    }
    var start = anchor
    while (start > 0 && isWordCharacter(line[start - 1])) start--
    var end = anchor
    while (end < line.length && isWordCharacter(line[end])) end++
    val word = line.substring(start, end)
    // 숫자로 시작하는 토큰은 심볼이 아니다 — 단어 문자지만 식별자가 아님.
    if (word.first().isDigit()) return null
    return word
}

/**
 * 라인들에서 [word]의 전체 단어 출현 위치를 찾는다(부분 문자열 아님). 양옆이 단어 문자가
 * 아닐 때만 — [findMatches]와 달리 `abs`가 `absolute` 안쪽에 잡히지 않는다. 경계는
 * [isWordCharacter]로 판단하므로 `[`·`)`처럼 맞닿은 기호는 허용된다.
 */
fun findWordOccurrences(
    lines: List<String>,
    word: String,
): List<SearchMatch> {
    if (word.isEmpty()) return emptyList()
    val result = mutableListOf<SearchMatch>()
    lines.forEachIndexed { lineIndex, line ->
        var from = 0
        while (true) {
            // This search is always case-sensitive, unlike findMatches.
            val found = line.indexOf(word, startIndex = from)
            if (found < 0) break
            val end = found + word.length
            val leftOk = found == 0 || !isWordCharacter(line[found - 1])
            val rightOk = end == line.length || !isWordCharacter(line[end])
            if (leftOk && rightOk) result += SearchMatch(lineIndex, found, end)
            // Advancing by one, not by the word length, lets a candidate rejected inside a longer
            // word still find an overlapping later one.
            from = found + 1
        }
    }
    return result
}

/** 식별자를 이루는 문자 — 문자·숫자·밑줄. */
private fun isWordCharacter(char: Char): Boolean = char == '_' || char.isLetterOrDigit()
