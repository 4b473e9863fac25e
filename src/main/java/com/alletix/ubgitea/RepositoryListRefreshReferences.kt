/*
 * Each invocation of this no-argument function calls refreshReferences on the held
 * RepositoryListViewModel.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListRefreshReferences(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshReferences()
    }
}
