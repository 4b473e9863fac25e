/*
 * Suspending contract that pages through organizations and, for one organization given as a
 * string, through its repositories as RepositorySummary pages.
 */
package com.alletix.ubgitea.domain.organizations

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositorySummary

interface OrganizationsRepository {
    suspend fun listOrganizations(page: Int, pageSize: Int): Page<OrganizationSummary>

    suspend fun listOrganizationRepositories(
        organization: String,
        page: Int,
        pageSize: Int,
    ): Page<RepositorySummary>
}
