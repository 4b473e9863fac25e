package com.alletix.ubgitea.feature.codebrowser.content

/** 블록 주석의 여는/닫는 구분자. */
internal enum class BlockComment(
    val open: String,
    val close: String,
) {
    /**
     * The open and close delimiters differ, so each must be matched against its own text.
     */
    C_STYLE("/*", "*/"),
    XML("<!--", "-->"),
}
