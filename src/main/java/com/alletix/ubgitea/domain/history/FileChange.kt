/*
 * Describes one changed file: its path, an optional earlier path, and its status.
 */
package com.alletix.ubgitea.domain.history

data class FileChange(
    val path: String,
    val previousPath: String?,
    val status: FileChangeStatus,
)
