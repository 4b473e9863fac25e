/*
 * Holds the drawing settings that compare cells share: the text style, one character's width in
 * pixels, the number column's width and the syntax language.
 */
package com.alletix.ubgitea.feature.compare

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.alletix.ubgitea.feature.codebrowser.content.SyntaxLanguage

@Immutable
internal class CellStyle(
    val text: TextStyle,
    val characterWidthPx: Float,
    val numberWidth: Dp,
    val language: SyntaxLanguage,
)
