/*
 * Returns one page of a repository's branches after checking the page number and page size.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class ListBranchesUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<BranchSummary> {
        // Invalid arguments such as page 0 or size 101 throw here, before any request is made.
        validatePagination(page, pageSize)
        return repositoryBrowser.listBranches(repository, page, pageSize)
    }
}
