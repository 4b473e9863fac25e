package com.alletix.ubgitea.domain.activity

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import java.time.LocalDate

/** Reads the Gitea activity feed. */
interface ActivityRepository {

    /** Activity in the repositories of [organization], optionally limited to [date]. */
    suspend fun listOrganizationFeed(
        organization: String,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem>

    /** Activity in a single repository. */
    suspend fun listRepositoryFeed(
        repository: RepositoryCoordinates,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem>

    /** Activity feed of a single user. */
    suspend fun listUserFeed(
        login: String,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem>
}
