/*
 * Wraps RepositoryListViewModel.signIn in a no-argument function value usable as a callback.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListSignIn(
    private val viewModel: RepositoryListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signIn()
    }
}
