/*
 * Describes one tag by name and commit id; the commit time may be null.
 */
package com.alletix.ubgitea.domain.model

data class TagSummary(
    val name: RepositoryRef,
    val commitId: String,
    val commitAtEpochMillis: Long?,
)
