/*
 * Colors for other search matches, the current match, and content drawn over it.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.ui.graphics.Color

internal class SearchHitColors(val other: Color, val current: Color, val onCurrent: Color)
