package com.alletix.ubgitea

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.alletix.ubgitea.core.auth.android.AuthSession
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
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

    /** Whether the browser's part is played when the app opens the sign-in page. */
    var browser = true

    val activity: MainActivity get() = controller.get()

    /**
     * Starts the stand-in if it isn't running, then launches MainActivity from the launcher. The
     * session lives in a process-wide vault, so a test starts signed out unless it asks to [keepSession].
     */
    fun launch(keepSession: Boolean = false): AppHarness {
        ensureStandIn()
        if (!keepSession) runBlocking { AuthSession.tokenVault(RuntimeEnvironment.getApplication()).clear() }
        // What androidx.startup's provider does on a device: WorkManager is ready before MainActivity.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // Lets the splash run its course (its delays run on the wall clock, its animation on the looper's).
        idle(4_000)
        return this
    }

    /**
     * Waits until [text] shows, or a control labelled [text] where no text matches, then brings its
     * first node into view and taps it.
     */
    fun tap(text: String) {
        until("\"$text\" or [$text]") { shows(text) || labelled(text).fetchSemanticsNodes().isNotEmpty() }
        val nodes = compose.onAllNodesWithText(text)
        if (nodes.fetchSemanticsNodes().isEmpty()) return tapLabel(text)
        nodes.onFirst().tapInView()
        compose.waitForIdle()
        playBrowser()
    }

    /** Taps the first control labelled [label] for accessibility (an icon button). */
    fun tapLabel(label: String) {
        until("[$label]") { labelled(label).fetchSemanticsNodes().isNotEmpty() }
        labelled(label).onFirst().tapInView()
        idle(200)
    }

    private fun labelled(label: String) = compose.onAllNodesWithContentDescription(label, useUnmergedTree = true)

    /** Scrolls a node below the fold into view first, as a user would before tapping it. */
    private fun SemanticsNodeInteraction.tapInView() {
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
        performClick()
    }

    /** Types [text] into the first text field on the screen. */
    fun type(text: String) {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        idle(100)
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Asks the stand-in directly, with the app's own token, e.g. what a write left there. */
    fun ask(path: String, method: String = "GET"): Int {
        val token = runBlocking { AuthSession.tokenVault(RuntimeEnvironment.getApplication()).read()!!.accessToken }
        return OkHttpClient().newCall(
            Request.Builder().url("https://gitea.example/api/v1/$path").header("Authorization", "Bearer $token")
                .method(method, null).build(),
        ).execute().use { it.code }
    }

    fun waitFor(text: String, timeoutMillis: Long = 20_000) = until("\"$text\"", timeoutMillis) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition] while the app runs; on time-out, says what the screen showed. */
    fun until(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMillis) {
                idle(50)
                playBrowser()
                condition()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("$what did not show; the screen showed:\n" + screenTexts().joinToString("\n"), e)
        }
    }

    /** The texts and icon labels on the screen, in order. */
    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        return texts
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
        if (!browser) return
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

    /**
     * Plays the system's allow-installs screen when the app has opened it: the user allows installs
     * and goes back, so the result reaches MainActivity. Says whether the screen was open.
     */
    fun playAllowInstalls(): Boolean {
        val allow = shadowOf(activity).peekNextStartedActivityForResult()
        if (allow?.intent?.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) return false
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(allow.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        return true
    }

    /** Signs in through the Repositories tab, as a user does, and waits for the repository list. */
    fun signIn(): AppHarness {
        tap(text(R.string.shell_tab_repositories))
        tap(text(R.string.repositories_sign_in))
        waitFor("Gitea client for Android")
        return this
    }

    companion object {
        fun text(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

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
