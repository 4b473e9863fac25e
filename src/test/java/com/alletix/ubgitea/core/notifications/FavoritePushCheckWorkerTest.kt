/*
 * Tests FavoritePushCheckWorker against FakeGitea: the starred list holds one repository,
 * team/app, and pushedAt sets its main branch's latest commit time. checkAndCountNotifications
 * runs the worker through a factory that injects FakeGitea, counts the posted notifications and
 * clears them, so each count covers one run. The first test shows that a repository's first
 * sighting only records its push time, and that only a later time notifies, once. The second calls
 * FavoritePushNotifier directly to show that a second push on the same repository leaves one
 * notification, pointing at the newer branch.
 */
package com.alletix.ubgitea.core.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.data.auth.TokenSet
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.testing.FakeGitea
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritePushCheckWorkerTest {
    private val application: Application = ApplicationProvider.getApplicationContext()
    private val gitea = FakeGitea().apply {
        on("/api/v1/user/starred", """[{"owner":{"login":"team"},"name":"app","private":false,"fork":false,"updated_at":"2024-05-01T10:00:00Z"}]""")
    }

    /**
     * Each call registers the branches answer anew with the given commit time, so a later call
     * moves the push forward.
     */
    private fun pushedAt(time: String) = gitea.on(
        "/api/v1/repos/team/app/branches",
        """[{"name":"main","commit":{"id":"a1","timestamp":"$time"},"protected":false}]""",
    )

    private fun checkAndCountNotifications(): Int {
        val worker = TestListenableWorkerBuilder<FavoritePushCheckWorker>(application)
            .setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(context: Context, name: String, params: WorkerParameters): ListenableWorker =
                    FavoritePushCheckWorker(context, params, gitea)
            })
            .build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val manager = application.getSystemService(NotificationManager::class.java)!!
        // cancelAll empties the manager, so the next run's count starts at zero.
        return shadowOf(manager).allNotifications.size.also { manager.cancelAll() }
    }

    @Test
    fun aNewerPushOnAFavouriteNotifiesOnceAndAnUnchangedOneDoesNot() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A token is stored in the vault before the worker runs.
        runBlocking { AuthSession.tokenVault(application).store(TokenSet("token", null, null)) }

        pushedAt("2024-05-01T10:00:00Z")
        // The first run sees the repository for the first time and notifies nothing.
        assertEquals("first sight", 0, checkAndCountNotifications())
        assertEquals("unchanged", 0, checkAndCountNotifications())
        pushedAt("2024-05-02T08:00:00Z")
        // 2024-05-02 is later than the recorded 2024-05-01, so exactly one notification is posted.
        assertEquals("newer push", 1, checkAndCountNotifications())
        assertEquals("seen already", 0, checkAndCountNotifications())
    }

    @Test
    fun aLaterPushOnAnotherBranchOpensThatBranch() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifier = FavoritePushNotifier(application).apply { ensureChannel() }
        val repository = RepositoryCoordinates.of("team", "app")

        notifier.notifyNewPush(repository, "main", null)
        notifier.notifyNewPush(repository, "feature", null)

        val manager = application.getSystemService(NotificationManager::class.java)!!
        // single() shows the second push replaced the first notification rather than adding
        // another.
        val intent = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals("feature", intent.getStringExtra(FavoritePushNotifier.EXTRA_REF))
    }
}
