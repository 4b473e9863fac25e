/*
 * Exposes RepositoryListViewModel.cancelSignIn as a no-argument function value, calling it once
 * per invocation.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListCancelSignIn(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelSignIn()
    }
}
