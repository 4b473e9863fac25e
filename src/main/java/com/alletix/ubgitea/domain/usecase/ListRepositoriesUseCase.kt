/*
 * Returns one page of repositories after checking that the page number is positive and the page
 * size lies within 1..100; invalid values throw before listRepositories runs.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class ListRepositoriesUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(page: Int, pageSize: Int): Page<RepositorySummary> {
        validatePagination(page, pageSize)
        return repositoryBrowser.listRepositories(page, pageSize)
    }
}
