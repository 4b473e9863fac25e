/*
 * Orders repository summaries newest-updated first by swapping the arguments to compareValues;
 * equal timestamps compare as 0.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.model.RepositorySummary
import kotlin.comparisons.compareValues

private class RepositorySummaryByUpdatedDesc : Comparator<RepositorySummary> {
    override fun compare(a: RepositorySummary, b: RepositorySummary): Int =
        compareValues(b.updatedAtEpochMillis, a.updatedAtEpochMillis)
}
