/*
 * Tracks a commit patch: pending, loaded text with a truncation flag, or failed.
 */
package com.alletix.ubgitea.feature.history

sealed interface PatchUiState {
    data object Loading : PatchUiState

    data class Loaded(
        val text: String,
        val isTruncated: Boolean,
    ) : PatchUiState

    data object Failed : PatchUiState
}
