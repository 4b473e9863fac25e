/*
 * Groups a text style, a per-character pixel width and a Dp width used for diff cells.
 */
package com.alletix.ubgitea.feature.history

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

internal class DiffCellStyle(
    val text: TextStyle,
    val characterWidthPx: Float,
    val numberWidth: Dp
)
