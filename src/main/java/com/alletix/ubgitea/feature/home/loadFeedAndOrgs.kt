/*
 * Runs the first feed page load and the organization load concurrently as async children of the
 * caller's scope, and returns both results as a pair.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.organizations.OrganizationSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetch the first activity feed page and the organizations concurrently.
 */
internal suspend fun CoroutineScope.loadFeedAndOrgs(
    model: HomeViewModel,
    login: String,
    source: HomeSource,
): Pair<Page<ActivityItem>, List<OrganizationSummary>> {
    val feed = async { model.feedPage(login, source, null, 1) }
    val orgs = async { model.loadOrganizations() }
    // Both loads are already running, so awaiting the feed first does not delay the organizations
    // load.
    return feed.await() to orgs.await()
}
