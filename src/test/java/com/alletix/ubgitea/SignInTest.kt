package com.alletix.ubgitea

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun signInInTheBrowserShowsTheRepositoriesAndTheSessionIsRestoredAtStart() {
        AppHarness(compose).launch().signIn()

        // A new start reads the session back and lists the repositories without a sign-in.
        val again = AppHarness(compose).launch()
        again.tap(text(R.string.shell_tab_repositories))
        again.waitFor("ubgitea")
        assertTrue(compose.onAllNodesWithText(text(R.string.repositories_sign_in)).fetchSemanticsNodes().isEmpty())
    }
}
