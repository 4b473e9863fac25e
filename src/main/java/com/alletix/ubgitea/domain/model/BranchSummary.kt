/*
 * Branch snapshot with name, head commit id, protection flag and commit time when known.
 */
package com.alletix.ubgitea.domain.model

data class BranchSummary(
    val name: RepositoryRef,
    val commitId: String,
    val isProtected: Boolean,
    val commitAtEpochMillis: Long?,
)
