/*
 * Posts a notification when a favorite repository gets a new push, if the app may post
 * notifications. A tap opens MainActivity with the owner, name and branch as intent extras.
 * ensureChannel registers the channel that notifyNewPush posts to, so it has to run before any
 * notification is expected to show. Each repository's hashCode serves as both the PendingIntent
 * request code and the notification id, so a newer push replaces that repository's earlier
 * notification instead of adding a second one.
 */
package com.alletix.ubgitea.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.alletix.ubgitea.MainActivity
import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryCoordinates

class FavoritePushNotifier(private val context: Context) {

    /**
     * Registering a channel whose id already exists only refreshes its name and description, so
     * this can safely run on every start.
     */
    fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.favorite_push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.favorite_push_channel_description)
        }
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    fun notifyNewPush(
        repository: RepositoryCoordinates,
        branch: String,
        latestCommit: CommitSummary?,
    ) {
        val permissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // Without the runtime permission the push is dropped silently: nothing is posted, nothing
        // is thrown and nothing is queued for later.
        if (!permissionGranted) {
            return
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // brings back an existing MainActivity and closes whatever sits above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OWNER, repository.owner)
            putExtra(EXTRA_NAME, repository.name)
            putExtra(EXTRA_REF, branch)
        }
        // The request code is the repository hash, so each repository gets its own PendingIntent.
        // Two repositories with equal hashes would share one. FLAG_UPDATE_CURRENT gives it the
        // latest push's branch.
        val pendingIntent = PendingIntent.getActivity(
            context,
            repository.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Only the first line of the commit message is shown: "Fix crash\n\nDetails" gives "Fix
        // crash", and a message without a newline is kept whole. A null commit uses the fallback
        // text.
        val content = latestCommit?.let { commit ->
            context.getString(
                R.string.favorite_push_notification_content,
                commit.authorName,
                commit.message.substringBefore('\n'),
            )
        } ?: context.getString(R.string.favorite_push_notification_content_fallback)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_push)
            .setContentTitle(
                context.getString(
                    R.string.favorite_push_notification_title,
                    "${repository.owner}/${repository.name}",
                    branch,
                ),
            )
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // This reuses the request code's id, so this repository's previous notification is
        // replaced.
        NotificationManagerCompat.from(context).notify(repository.hashCode(), notification)
    }

    companion object {
        /**
         * These keys are public so the activity that receives the tap can read the extras back.
         */
        const val EXTRA_OWNER = "com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_OWNER"
        const val EXTRA_NAME = "com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_NAME"
        const val EXTRA_REF = "com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_REF"

        private const val CHANNEL_ID = "favorite_repo_push"
    }
}
