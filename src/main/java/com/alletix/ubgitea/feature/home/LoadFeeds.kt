package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.model.RepositorySummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads every per-repository feed concurrently; the result has one feed per repository, in order.
internal suspend fun CoroutineScope.loadFeeds(
    model: HomeViewModel,
    read: List<RepositorySummary>,
): List<List<ActivityItem>?> {
    // Every request starts before any await; an empty read starts nothing and returns an empty
    // list.
    val deferred = read.map { repository -> async { model.loadRepositoryFeedTolerated(repository) } }
    return deferred.awaitAll()
}
