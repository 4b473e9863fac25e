package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.model.RepositorySummary

// Loads the first page of the activity feed for one repository.
internal suspend fun HomeViewModel.loadRepositoryFeed(repository: RepositorySummary): List<ActivityItem> =
    activity.listRepositoryFeed(
        repository = repository.coordinates,
        date = null,
        page = 1,
        pageSize = 20,
    ).items
