package com.alletix.ubgitea.feature.compare

/**
 * A trailing CR is dropped, so CRLF text gives the same lines. "a\r\nb\n" gives [a, b, ""], and
 * empty input gives one empty line.
 */
internal fun String.toLines(): List<String> = split("\n").map { it.removeSuffix("\r") }
