/*
 * Wraps RepositoryListViewModel.showFavorites in a no-argument function that calls it on each
 * invocation.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListShowFavorites(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showFavorites()
    }
}
