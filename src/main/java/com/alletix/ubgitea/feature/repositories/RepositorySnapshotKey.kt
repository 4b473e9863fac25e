/*
 * Groups a list mode with an optional organization, and equality compares both fields.
 */
package com.alletix.ubgitea.feature.repositories

internal data class RepositorySnapshotKey(
    val mode: RepositoryListMode,
    val organization: String?,
)
