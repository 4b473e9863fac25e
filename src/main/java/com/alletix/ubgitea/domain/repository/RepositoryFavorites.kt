/*
 * Manages starred repositories: listStarred pages them as RepositorySummary, while star and unstar
 * take RepositoryCoordinates and return nothing.
 */
package com.alletix.ubgitea.domain.repository

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositorySummary

interface RepositoryFavorites {
    /** 즐겨찾기한 저장소 페이징. */
    suspend fun listStarred(page: Int, pageSize: Int): Page<RepositorySummary>

    /** 즐겨찾기 추가. */
    suspend fun star(repository: RepositoryCoordinates)

    /** 즐겨찾기 해제. */
    suspend fun unstar(repository: RepositoryCoordinates)
}
