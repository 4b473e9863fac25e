/*
 * Holds one repository list row. The push-branch and favorite states start as Loading and Idle
 * until they are replaced through copy.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

data class RepositoryRowUiModel(
    val coordinates: RepositoryCoordinates,
    val description: String?,
    val isPrivate: Boolean,
    val defaultBranch: String?,
    val updatedAtEpochMillis: Long,
    val lastPushedBranch: LastPushedBranchUiState = LastPushedBranchUiState.Loading,
    val favoriteAction: FavoriteActionUiState = FavoriteActionUiState.Idle,
    val language: String? = null,
    val starsCount: Int = 0,
) {
    /**
     * Read from coordinates on each access, so copy(coordinates = …) also changes owner and name.
     */
    val owner: String
        get() = coordinates.owner
    val name: String
        get() = coordinates.name
}
