/*
 * Persists one Long per repository, always read and written as a whole map.
 */
package com.alletix.ubgitea.core.notifications

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

interface LastSeenPushStore {
    fun read(): Map<RepositoryCoordinates, Long>

    fun write(values: Map<RepositoryCoordinates, Long>)
}
