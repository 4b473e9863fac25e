/*
 * Loads one page of 50 repositories for a list screen, choosing the source by list mode and
 * organization.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositorySummary

private class RepositorySnapshotLoader(
    private val mode: RepositoryListMode,
    private val model: RepositoryListViewModel,
    private val organization: String?,
) : suspend (Int) -> Page<RepositorySummary> {
    /**
     * FAVORITES wins over any organization; otherwise a non-null organization selects that
     * organization's repositories, and null falls back to the browser API's general listing.
     */
    override suspend fun invoke(page: Int): Page<RepositorySummary> = when {
        mode == RepositoryListMode.FAVORITES -> {
            model.favoritesApi.listStarred(page, 50)
        }
        organization != null -> {
            model.organizationsApi.listOrganizationRepositories(
                organization,
                page,
                50,
            )
        }
        else -> model.browserApi.listRepositories(page, 50)
    }
}
