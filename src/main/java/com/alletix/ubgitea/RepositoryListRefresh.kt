/*
 * Each invocation of this no-argument function calls refreshRepositories on the held
 * RepositoryListViewModel.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListRefresh(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshRepositories()
    }
}
