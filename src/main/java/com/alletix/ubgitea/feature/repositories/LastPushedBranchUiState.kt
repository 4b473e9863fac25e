/*
 * Four states for fetching the last pushed branch name; only Loaded carries the name.
 */
package com.alletix.ubgitea.feature.repositories

sealed interface LastPushedBranchUiState {
    data object Loading : LastPushedBranchUiState
    data class Loaded(val name: String) : LastPushedBranchUiState
    data object Empty : LastPushedBranchUiState
    data object Failed : LastPushedBranchUiState
}
