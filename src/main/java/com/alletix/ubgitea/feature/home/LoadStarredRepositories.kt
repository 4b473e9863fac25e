/*
 * Requests only page 1 with pageSize 50, so later starred repositories are not fetched.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.model.RepositorySummary

internal suspend fun HomeViewModel.loadStarredRepositories(): List<RepositorySummary> =
    favorites.listStarred(page = 1, pageSize = 50).items
