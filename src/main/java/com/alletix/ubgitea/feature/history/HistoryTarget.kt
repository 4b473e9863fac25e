/*
 * Names the repository and ref whose history is shown; data-class equality compares both fields.
 */
package com.alletix.ubgitea.feature.history

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef

data class HistoryTarget(
    val repository: RepositoryCoordinates,
    val ref: RepositoryRef
)
