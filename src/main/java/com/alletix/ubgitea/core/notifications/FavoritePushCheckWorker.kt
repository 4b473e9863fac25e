package com.alletix.ubgitea.core.notifications

import android.app.Application
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.usecase.GetLatestPushUseCase
import com.alletix.ubgitea.domain.usecase.ListFavoritedRepositoriesUseCase

/**
 * Looks for new pushes on the favourite repositories and notifies each one once. The first sight
 * of a repository only records its latest push; repositories that are no longer favourites lose
 * their entry. A repository that cannot be read keeps what was seen before; when the network
 * failed, WorkManager is asked to retry.
 */
class FavoritePushCheckWorker internal constructor(
    context: Context,
    params: WorkerParameters,
    private val transport: HttpTransport,
) : CoroutineWorker(context, params) {
    constructor(context: Context, params: WorkerParameters) : this(context, params, OkHttpTransport())

    override suspend fun doWork(): Result {
        val application = applicationContext as Application
        val settings = AppSettingsSession.store(application)
        if (!settings.isFavoritePushNotificationsEnabled()) return Result.success()
        val api = GiteaRepositoryBrowserApi(
            config = UBGiteaOAuthDefaults.config,
            transport = transport,
            tokenProvider = AuthSession.tokenProvider(application),
            reactiveAuthRetryEnabled = { settings.isReactiveAuthRetryEnabled() },
        )
        val favorites = try {
            ListFavoritedRepositoriesUseCase(api)()
        } catch (failure: ApiFailure) {
            // Signed out or refused: nothing to check until the next period.
            return if (failure is ApiFailure.Network) Result.retry() else Result.failure()
        }
        val store = SharedPreferencesLastSeenPushStore(application)
        val notifier = FavoritePushNotifier(application).apply { ensureChannel() }
        val getLatestPush = GetLatestPushUseCase(api)
        val lastSeen = store.read()
        val seen = mutableMapOf<RepositoryCoordinates, Long>()
        var offline = false
        for (coordinates in favorites.map { it.coordinates }) {
            val previous = lastSeen[coordinates]
            val push = try {
                getLatestPush(coordinates)
            } catch (failure: ApiFailure) {
                offline = offline || failure is ApiFailure.Network
                null
            }
            if (push == null) {
                previous?.let { seen[coordinates] = it }
                continue
            }
            seen[coordinates] = push.epochMillis
            if (previous != null && push.epochMillis > previous) {
                // The branch's newest commit fills the text; without it the notifier's fallback
                // text is shown.
                val commit = try {
                    api.listCommits(coordinates, push.branch, null, 1, 1).items.firstOrNull()
                } catch (_: ApiFailure) {
                    null
                }
                notifier.notifyNewPush(coordinates, push.branch.value, commit)
            }
        }
        store.write(seen)
        return if (offline) Result.retry() else Result.success()
    }
}
