/*
 * Wraps RepositoryListViewModel.previousPage in a no-argument function value, calling it on every
 * invocation.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListPreviousPage(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.previousPage()
    }
}
