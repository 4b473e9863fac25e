/*
 * Bundles per-language syntax options (keywords, comment styles, preprocessor and identifier
 * flags), each defaulting to empty, null or false.
 */
package com.alletix.ubgitea.feature.codebrowser.content

internal data class LangSpec(
    val keywords: Set<String> = emptySet(),
    val caseInsensitiveKeywords: Boolean = false,
    val lineComment: String? = null,
    val blockComment: Boolean = false,
    val xmlComment: Boolean = false,
    val preprocessor: Boolean = false,
    val identifiers: Boolean = false,
)
