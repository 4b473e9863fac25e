/*
 * Wraps RepositoryListViewModel.nextPage in a no-argument function value usable as a callback.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListNextPage(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.nextPage()
    }
}
