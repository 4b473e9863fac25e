/*
 * Lists one page of tree entries for a path at a given ref, rejecting bad page arguments before
 * asking the repository browser for them.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class BrowseTreeUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
        page: Int,
        pageSize: Int,
    ): Page<TreeEntry> {
        // This check runs first, so a page below 1 or a size outside 1..100 throws
        // IllegalArgumentException and listTree is never called.
        validatePagination(page, pageSize)
        return repositoryBrowser.listTree(repository, ref, path, page, pageSize)
    }
}
