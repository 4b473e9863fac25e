/*
 * Tests settings, the favourite-push alert and the in-app update through the running app. The
 * settings test reads the stored values back from AppSettingsSession. The push test runs
 * FavoritePushCheckWorker by hand against the server and delivers the posted notification's intent
 * to MainActivity, as a tap would. The update test rewrites the release file the server serves
 * before launching, then steps through the allow-installs screen, and restores the file in finally
 * because one server serves every test.
 */
package com.alletix.ubgitea

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.alletix.ubgitea.AppHarness.Companion.text
import com.alletix.ubgitea.core.notifications.FavoritePushCheckWorker
import com.alletix.ubgitea.core.notifications.SharedPreferencesLastSeenPushStore
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.core.settings.ThemeMode
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** Jobs 10 to 12: settings, favourite-push alerts and the in-app update. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use returns the application Robolectric set up for the running test.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsKeepTheThemeAndTheCodeFontSize() {
        val app = AppHarness(compose).launch().signIn()
        app.tapLabel(text(R.string.shell_profile_menu))
        app.tap(text(R.string.repositories_settings))
        app.tap(text(R.string.settings_theme_dark))
        // The size option is found by its formatted label, for 16.
        app.tap(text(R.string.settings_code_font_size_value, 16))
        // Gives the app time to settle before the store is read.
        app.idle(200)
        val store = AppSettingsSession.store(application)
        assertEquals(ThemeMode.DARK, store.themeMode())
        assertEquals(16, store.codeFontSizeSp())
        store.setThemeMode(ThemeMode.SYSTEM)
    }

    @Test
    fun aNewPushOnAFavouriteNotifiesAndTheNotificationOpensTheBranch() {
        val app = AppHarness(compose).launch().signIn()
        // From Android 13 the system requires POST_NOTIFICATIONS to post, so the permission is
        // granted before the worker runs.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // alletix/ubgitea is a favourite, last seen before its newest push.
        SharedPreferencesLastSeenPushStore(application).write(mapOf(RepositoryCoordinates.of("alletix", "ubgitea") to 0L))

        // Built without a worker factory, unlike the worker's unit test, so the worker uses its
        // own default collaborators.
        val worker = TestListenableWorkerBuilder<FavoritePushCheckWorker>(application).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // single() fails when no notification or more than one was posted.
        val notification = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // Handing the notification's saved intent to the running activity as a new intent stands
        // for the user tapping it.
        app.controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        app.waitFor("README.md")
        app.waitFor(text(R.string.branchdetail_tab_history))
    }

    @Test
    fun aNewerReleaseIsOfferedAtLaunchAndItsInstallGoesThroughTheAllowInstallsScreen() {
        // versionCode 99 makes the served release newer, so launch offers it along with its notes.
        Files.writeString(AppHarness.versionFile, """{"versionCode": 99, "versionName": "9.9", "notes": "Faster lists"}""")
        try {
            val app = AppHarness(compose).launch()
            app.waitFor("Faster lists")
            app.tap(text(R.string.update_dialog_download))

            // Installs are not allowed yet: the app opens the system screen that allows them.
            assertTrue(app.playAllowInstalls())

            // Robolectric's package installer never confirms the session, so the install ends in
            // the failure dialog, which closes.
            app.waitFor(text(R.string.update_install_failed_title))
            app.tap(text(R.string.update_install_close))
            app.idle(200)
            // The failure dialog is gone after close.
            assertFalse(app.shows(text(R.string.update_install_failed_title)))
        } finally {
            // Puts the original release file back even if an assertion failed.
            Files.copy(java.nio.file.Path.of("stubs/gitea/version.json"), AppHarness.versionFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
