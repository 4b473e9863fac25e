/*
 * Search filters whose defaults select open issues and pull requests, in EVERYONE scope, with no
 * owner.
 */
package com.alletix.ubgitea.domain.workitems

data class WorkSearchQuery(
    val scope: WorkScope = WorkScope.EVERYONE,
    val state: WorkStateFilter = WorkStateFilter.OPEN,
    val type: WorkTypeFilter = WorkTypeFilter.ALL,
    val owner: String? = null,
)
