/*
 * Returns one page of a repository's tags, validating the page number and page size first.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.TagSummary
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class ListTagsUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<TagSummary> {
        // Page 0 or size 101 throws IllegalArgumentException here, so invalid arguments never
        // reach listTags.
        validatePagination(page, pageSize)
        return repositoryBrowser.listTags(repository, page, pageSize)
    }
}
