package com.alletix.ubgitea

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (README, "Start the app"): MainActivity under Robolectric against
 * the Gitea stand-in. It plays the steps of the file named by -Dsteps (one a line: `tap TEXT` (a text
 * or a control's label), `type TEXT`, `wait TEXT`, `back`, `show`), plays the browser's part and the
 * allow-installs screen when the app opens them, and
 * after each `show` and at the end prints the texts on the screen and saves it as
 * target/app-screen-N.png. Not part of the test run: `mvn -B test -Dtest=AppRun -Dsteps=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var shown = 0

    @Test
    fun run() {
        val app = AppHarness(compose).launch()
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
        for (line in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val word = line.substringBefore(' ')
            val text = line.substringAfter(' ', "")
            println("> $line")
            when (word) {
                "tap" -> app.tap(text)
                "type" -> compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
                "wait" -> app.waitFor(text)
                "back" -> app.activity.onBackPressedDispatcher.onBackPressed()
                "show" -> show(app)
                else -> error("unknown step: $line")
            }
            compose.waitForIdle()
            app.playBrowser()
            app.playAllowInstalls()
        }
        show(app)
    }

    private fun show(app: AppHarness) {
        compose.waitForIdle()
        val texts = app.screenTexts()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/app-screen-${++shown}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${file.path}:\n" + texts.joinToString("\n") { "  $it" })
    }
}
