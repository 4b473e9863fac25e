/*
 * Collects every starred repository into one list by reading pages of 50 in turn until no next
 * page is reported.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.repository.RepositoryFavorites

/**
 * Loads the starred-repository list, reading at most [MAX_PAGES] pages.
 */
class ListFavoritedRepositoriesUseCase(
    private val favorites: RepositoryFavorites,
) {
    suspend operator fun invoke(): List<RepositorySummary> = buildList {
        var page = 1
        repeat(MAX_PAGES) {
            val result = favorites.listStarred(page, PAGE_SIZE)
            addAll(result.items)
            // A null nextPage returns the list built so far. Otherwise reading stops after 100
            // pages, which caps the result at 5,000 repositories.
            page = result.nextPage ?: return@buildList
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
        const val MAX_PAGES = 100
    }
}
