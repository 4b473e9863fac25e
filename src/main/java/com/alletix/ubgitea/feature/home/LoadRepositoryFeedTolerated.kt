/*
 * Runs loadRepositoryFeed through tolerated, and the nullable result lets loadFeeds keep one slot
 * per repository.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.model.RepositorySummary

internal suspend fun HomeViewModel.loadRepositoryFeedTolerated(repository: RepositorySummary): List<ActivityItem>? =
    tolerated { loadRepositoryFeed(repository) }
