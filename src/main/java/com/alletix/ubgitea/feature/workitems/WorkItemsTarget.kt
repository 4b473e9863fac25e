/*
 * Identifies the repository whose work items are loaded, as a value compared by its coordinates.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

data class WorkItemsTarget(
    val repository: RepositoryCoordinates
)
