/*
 * Holds a loaded source file ready for display: its raw lines, the highlighted lines, the
 * extracted symbols, and the longest line length.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.ui.text.AnnotatedString
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.CodeSymbol
import com.alletix.ubgitea.feature.codebrowser.content.SyntaxLanguage

class CodeDocument(
    val path: RepositoryPath,
    val language: SyntaxLanguage,
    val lines: List<String>,
    val highlighted: List<AnnotatedString>,
    val symbols: List<CodeSymbol>,
    val longestLineLength: Int,
) {
    /**
     * This is the last path segment; a path with no '/' yields the whole value.
     */
    val name: String get() = path.value.substringAfterLast('/')
}
