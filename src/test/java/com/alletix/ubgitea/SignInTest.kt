package com.alletix.ubgitea

import com.alletix.ubgitea.AppHarness.Companion.text
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: sign-in in the browser, the session restored at start, cancelling and logging out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signInInTheBrowserShowsTheRepositoriesAndTheSessionIsRestoredAtStart() {
        AppHarness(compose).launch().signIn()

        // A new start reads the session back and lists the repositories without a sign-in.
        val again = AppHarness(compose).launch(keepSession = true)
        again.tap(text(R.string.shell_tab_repositories))
        again.waitFor("Gitea client for Android")
        assertFalse(again.shows(text(R.string.repositories_sign_in_description)))

        // Logging out from the profile menu ends the session.
        again.tapLabel(text(R.string.shell_profile_menu))
        again.tap(text(R.string.repositories_logout))
        again.tap(text(R.string.shell_tab_repositories))
        again.waitFor(text(R.string.repositories_sign_in_description))
    }

    @Test
    fun aCancelledSignInGoesBackToSignedOut() {
        val app = AppHarness(compose).launch()
        app.tap(text(R.string.shell_tab_repositories))
        app.browser = false
        app.tap(text(R.string.repositories_sign_in))
        app.tap(text(R.string.repositories_cancel_login))
        app.waitFor(text(R.string.repositories_sign_in_description))
    }
}
