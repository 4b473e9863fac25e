/*
 * Orders repositories most recently updated first by comparing b's timestamp against a's, so 300
 * precedes 100.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.model.RepositorySummary
import kotlin.comparisons.compareValues

internal class RepositoryUpdatedDescending<T> : Comparator<RepositorySummary> {
    override fun compare(a: RepositorySummary, b: RepositorySummary): Int =
        compareValues(b.updatedAtEpochMillis, a.updatedAtEpochMillis)
}
