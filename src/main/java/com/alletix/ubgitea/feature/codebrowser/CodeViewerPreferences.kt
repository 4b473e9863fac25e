/*
 * Viewer display settings: whether long lines wrap, and the text size in sp.
 */
package com.alletix.ubgitea.feature.codebrowser

data class CodeViewerPreferences(val wordWrap: Boolean, val fontSizeSp: Int)
