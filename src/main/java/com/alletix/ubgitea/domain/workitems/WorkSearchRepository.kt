/*
 * Runs a WorkSearchQuery either as one page of hits or as a total count.
 */
package com.alletix.ubgitea.domain.workitems

import com.alletix.ubgitea.domain.model.Page

interface WorkSearchRepository {

    suspend fun search(
        query: WorkSearchQuery,
        page: Int,
        pageSize: Int,
    ): Page<WorkItemHit>

    suspend fun count(query: WorkSearchQuery): Int
}
