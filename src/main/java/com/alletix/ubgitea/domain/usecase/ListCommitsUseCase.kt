/*
 * Returns one page of commits for a repository at a given ref and path, after validating the page
 * number and page size.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class ListCommitsUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
        page: Int,
        pageSize: Int,
    ): Page<CommitSummary> {
        // Validation throws IllegalArgumentException before listCommits runs, so values such as
        // pageSize 0 or 200 never reach the browser.
        validatePagination(page, pageSize)
        return repositoryBrowser.listCommits(repository, ref, path, page, pageSize)
    }
}
