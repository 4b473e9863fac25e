package com.alletix.ubgitea

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.IOException
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Runs the app as it starts on a device, for the job tests and [AppRun]: the Gitea stand-in from
 * stubs/gitea on this machine, MainActivity launched under Robolectric, and the browser's part of
 * sign-in (fetching the authorize URL and delivering its redirect to MainActivity).
 */
class AppHarness(private val compose: ComposeTestRule) {
    lateinit var controller: ActivityController<MainActivity>

    val activity: MainActivity get() = controller.get()

    /** Starts the stand-in if it isn't running, then launches MainActivity from the launcher. */
    fun launch(): AppHarness {
        ensureStandIn()
        // What androidx.startup's provider does on a device: WorkManager is ready before MainActivity.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // Lets the splash run its course (its delays run on the wall clock, its animation on the looper's).
        idle(4_000)
        return this
    }

    /** Waits until [text] shows, then taps its first node. */
    fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
        playBrowser()
    }

    fun waitFor(text: String, timeoutMillis: Long = 20_000) {
        compose.waitUntil(timeoutMillis) {
            idle(50)
            playBrowser()
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Lets [millis] pass on the wall clock and the main looper's, so delays and animations of the app run. */
    fun idle(millis: Long) {
        repeat((millis / 20).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
        }
        compose.waitForIdle()
    }

    /**
     * Plays the browser: when the app has opened a URL of the stand-in, fetches it and delivers
     * the redirect to MainActivity as the system would deliver the OAuth callback.
     */
    fun playBrowser() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val opened = application.nextStartedActivity ?: return
            val url = opened.dataString ?: continue
            if (opened.action != Intent.ACTION_VIEW || !url.startsWith("https://gitea.example/login/")) continue
            val location = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location") }
                ?: error("the stand-in did not redirect $url")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
            compose.waitForIdle()
        }
    }

    /** Signs in through the Repositories tab, as a user does, and waits for the repository list. */
    fun signIn(): AppHarness {
        tap(RuntimeEnvironment.getApplication().getString(R.string.shell_tab_repositories))
        tap(RuntimeEnvironment.getApplication().getString(R.string.repositories_sign_in))
        waitFor("ubgitea")
        return this
    }

    companion object {
        private var standIn: Process? = null

        /** The release file the stand-in serves at AppUpdateLocations.LATEST_VERSION. */
        val versionFile: Path = Path.of(System.getProperty("standin.dir"), "version.json")

        /** The stand-in runs in its own JVM for the whole test run, so each test sees one server. */
        @Synchronized
        fun ensureStandIn() {
            if (reachable()) return
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // The release file is served from a copy that a test may change.
            Files.copy(Path.of("stubs/gitea/version.json"), versionFile, StandardCopyOption.REPLACE_EXISTING)
            standIn = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"), "com.alletix.ubgitea.stubs.gitea.GiteaStandIn",
                "--dir=" + System.getProperty("standin.dir"), "--versionJson=$versionFile",
            ).redirectErrorStream(true).redirectOutput(versionFile.resolveSibling("standin.log").toFile()).start()
            Runtime.getRuntime().addShutdownHook(Thread { standIn?.destroy() })
            repeat(600) {
                if (reachable()) return
                Thread.sleep(100)
            }
            error("the Gitea stand-in did not start")
        }

        private fun reachable() = try {
            Socket("127.0.0.1", 443).close()
            true
        } catch (_: IOException) {
            false
        }
    }
}
