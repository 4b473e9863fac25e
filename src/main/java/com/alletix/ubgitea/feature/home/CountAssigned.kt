/*
 * Counts workSearch results for the query that assignedQuery builds from the owner.
 */
package com.alletix.ubgitea.feature.home

internal suspend fun HomeViewModel.countAssigned(owner: String): Int =
    workSearch.count(assignedQuery(owner))
