/*
 * Holds listing data for one repository; language, star count and open pull request count have
 * defaults when not supplied.
 */
package com.alletix.ubgitea.domain.model

data class RepositorySummary(
    val coordinates: RepositoryCoordinates,
    val description: String?,
    val defaultBranch: RepositoryRef?,
    val isPrivate: Boolean,
    val isFork: Boolean,
    val updatedAtEpochMillis: Long,
    val language: String? = null,
    val starsCount: Int = 0,
    val openPullRequestCount: Int? = null,
)
