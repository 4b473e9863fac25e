/*
 * Holds one file's text for a comparison, together with its repository, ref label and path.
 */
package com.alletix.ubgitea.feature.compare

import androidx.compose.runtime.Immutable
import com.alletix.ubgitea.domain.model.RepositoryCoordinates

@Immutable
internal data class ComparedFile(
    val repository: RepositoryCoordinates,
    val refLabel: String,
    val path: String,
    val text: String,
    val isTruncated: Boolean = false,
) {
    /**
     * Takes the text after the last slash, and a path with no slash is returned whole.
     */
    val fileName: String
        get() = path.substringAfterLast('/')

    /**
     * Ignores text and truncation, so the same repository, ref label and path always count as the
     * same file.
     */
    fun isSameFileAs(other: ComparedFile): Boolean {
        return repository == other.repository &&
            refLabel == other.refLabel &&
            path == other.path
    }
}
