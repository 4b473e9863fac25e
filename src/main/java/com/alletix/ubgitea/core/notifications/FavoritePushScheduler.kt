/*
 * Enqueues one unique periodic FavoritePushCheckWorker run that requires a network connection.
 * Calling schedule again, for example on every launch, leaves the existing schedule as it is.
 */
package com.alletix.ubgitea.core.notifications

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object FavoritePushScheduler {
    private const val UNIQUE_WORK_NAME = "favorite_push_check"

    fun schedule(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<FavoritePushCheckWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // KEEP means an already enqueued request under this name keeps its timing and is not
        // replaced by this one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
