/*
 * Adapts RepositoryListViewModel.toggleFavorite to a (RepositoryRowUiModel) -> Unit, passing each
 * received row unchanged; the toggling itself happens in the view model.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel
import com.alletix.ubgitea.feature.repositories.RepositoryRowUiModel

private class RepositoryListToggleFavorite(
    private val viewModel: RepositoryListViewModel,
) : (RepositoryRowUiModel) -> Unit {
    override fun invoke(row: RepositoryRowUiModel) {
        viewModel.toggleFavorite(row)
    }
}
