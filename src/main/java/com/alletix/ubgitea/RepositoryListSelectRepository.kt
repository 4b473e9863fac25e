/*
 * Adapts RepositoryListViewModel.selectRepository to a (RepositoryRowUiModel) -> Unit, handing
 * each received row object straight to the view model.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel
import com.alletix.ubgitea.feature.repositories.RepositoryRowUiModel

private class RepositoryListSelectRepository(
    private val viewModel: RepositoryListViewModel,
) : (RepositoryRowUiModel) -> Unit {
    override fun invoke(row: RepositoryRowUiModel) {
        viewModel.selectRepository(row)
    }
}
