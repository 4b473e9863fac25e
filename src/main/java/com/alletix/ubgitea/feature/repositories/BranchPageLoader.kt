/*
 * Fetches one page of a repository's branches for a given page number, asking the view model's
 * browser API for 50 branches per page.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates

private class BranchPageLoader(
    private val model: RepositoryListViewModel,
    private val coordinates: RepositoryCoordinates,
) : suspend (Int) -> Page<BranchSummary> {
    override suspend fun invoke(page: Int): Page<BranchSummary> =
        model.browserApi.listBranches(coordinates, page, 50)
}
