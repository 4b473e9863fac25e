/*
 * Models the outcome of a star request as one of four stateless objects.
 */
package com.alletix.ubgitea.feature.repositories

/** Feedback state for favorite (star) actions. */
sealed interface FavoriteActionUiState {
    data object Idle : FavoriteActionUiState
    data object InProgress : FavoriteActionUiState
    data object Starred : FavoriteActionUiState
    data object Failed : FavoriteActionUiState
}
