/*
 * Tags a diff line's text as context, removed or added; sealing lets when-expressions cover all
 * three exhaustively.
 */
package com.alletix.ubgitea.domain.history

sealed interface DiffLine {
    val text: String

    data class Context(override val text: String) : DiffLine
    data class Removed(override val text: String) : DiffLine
    data class Added(override val text: String) : DiffLine
}
