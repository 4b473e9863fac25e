/*
 * Holds one search hit as a line number with start and end positions.
 */
package com.alletix.ubgitea.feature.codebrowser.content

data class SearchMatch(val line: Int, val start: Int, val end: Int)
