/*
 * Returns whatever loadOrganizations yields, with no filtering done here.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.organizations.OrganizationSummary

internal suspend fun HomeViewModel.loadFavoriteOrganizations(): List<OrganizationSummary> = loadOrganizations()
