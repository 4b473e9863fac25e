/*
 * Orders activity items newest first by swapping arguments to compareValues, so createdAt 200
 * sorts before 100.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import kotlin.comparisons.compareValues

internal class ActivityCreatedDescending<T> : Comparator<ActivityItem> {
    override fun compare(a: ActivityItem, b: ActivityItem): Int =
        compareValues(b.createdAtEpochMillis, a.createdAtEpochMillis)
}
