/*
 * Draws the lazy-list item at index i as a RepositoryRow in state.mode, binding the open and
 * favorite actions to that row and passing the retry callback on as given.
 */
package com.alletix.ubgitea.feature.repositories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RepositoryItemContent(
    private val items: List<Any?>,
    private val state: RepositoryListUiState.Content,
    private val onRepositorySelected: (RepositoryRowUiModel) -> Unit,
    private val onRetryLastPushedBranch: (RepositoryRowUiModel) -> Unit,
    private val onToggleFavorite: (RepositoryRowUiModel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Items must be RepositoryRowUiModel values; any other value, null included, makes this
        // cast throw.
        val row = items[i] as RepositoryRowUiModel
        RepositoryRow(
            row = row,
            isFirst = i == 0,
            isLast = i == state.repositories.lastIndex,
            mode = state.mode,
            onOpen = {
                onRepositorySelected(row)
            },
            onRetryLastPushedBranch = onRetryLastPushedBranch,
            onToggleFavorite = {
                onToggleFavorite(row)
            },
        )
    }
}
