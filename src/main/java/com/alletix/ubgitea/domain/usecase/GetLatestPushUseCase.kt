/*
 * Reads every branch page by page, then picks the branch with the newest commit time and wraps it
 * as a LatestPush.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

/**
 * Finds the most recently pushed branch in a repository.
 *
 * Branch pages are read at most [MAX_PAGES] times.
 */
class GetLatestPushUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(repository: RepositoryCoordinates): LatestPush? {
        val branches = loadAllBranches(repository)

        // Branches without a commit time are dropped first, so the !! calls cannot fail. An empty
        // or fully filtered list gives null, and on a tie maxByOrNull keeps the first branch in
        // page order.
        return branches
            .filter { it.commitAtEpochMillis != null }
            .maxByOrNull { it.commitAtEpochMillis!! }
            ?.let { LatestPush(it.name, it.commitId, it.commitAtEpochMillis!!) }
    }

    private suspend fun loadAllBranches(repository: RepositoryCoordinates): List<BranchSummary> =
        buildList {
            var page = 1
            repeat(MAX_PAGES) {
                val result = repositoryBrowser.listBranches(repository, page = page, pageSize = PAGE_SIZE)
                addAll(result.items)
                // A null nextPage ends the loop early. Otherwise the loop stops after 100 requests
                // of 50, so at most 5,000 branches are compared.
                page = result.nextPage ?: return@buildList
            }
        }

    private companion object {
        const val PAGE_SIZE = 50
        const val MAX_PAGES = 100
    }
}
