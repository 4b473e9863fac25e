/*
 * Adapts RepositoryListViewModel.retryRowLastPushedBranch to a (RepositoryCoordinates) -> Unit,
 * passing the coordinates through unchanged so a single row is retried by its coordinates.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListRetryRowLastPushedBranch(
    private val viewModel: RepositoryListViewModel,
) : (RepositoryCoordinates) -> Unit {
    override fun invoke(coordinates: RepositoryCoordinates) {
        viewModel.retryRowLastPushedBranch(coordinates)
    }
}
