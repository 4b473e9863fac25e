/*
 * Describes one tree item by name, path and type; the size may be null.
 */
package com.alletix.ubgitea.domain.model

data class TreeEntry(
    val name: String,
    val path: RepositoryPath,
    val type: TreeEntryType,
    val sizeBytes: Long?,
)
