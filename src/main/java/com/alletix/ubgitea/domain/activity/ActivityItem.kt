/*
 * One feed event: actor, repository, optional ref and numbered subject, bundled commits and
 * creation time in epoch milliseconds.
 */
package com.alletix.ubgitea.domain.activity

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

/**
 * commitCount is a field of its own, not computed from commits.
 */
data class ActivityItem(
    val id: Long,
    val kind: ActivityKind,
    val actorLogin: String,
    val actorDisplayName: String?,
    val repository: RepositoryCoordinates,
    val refName: String?,
    val subjectNumber: Long?,
    val subjectText: String?,
    val commits: List<ActivityCommit>,
    val commitCount: Int,
    val createdAtEpochMillis: Long,
)
