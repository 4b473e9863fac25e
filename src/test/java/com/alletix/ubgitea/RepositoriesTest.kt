/*
 * Tests starring a repository and browsing a branch's folders and files through the running app.
 * The favourite test checks the server directly with AppHarness.ask, so it sees the star the app
 * wrote. The server lives for the whole test run, so the star is removed at the end.
 */
package com.alletix.ubgitea

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alletix.ubgitea.AppHarness.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 3: repositories and favourites, a repository's branches, and browsing a branch. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun markingAFavouriteStarsItOnTheServerAndListsItUnderFavourites() {
        val app = AppHarness(compose).launch().signIn()
        // 404 means mina/ubgitea is not starred before the tap.
        assertEquals(404, app.ask("user/starred/mina/ubgitea"))

        app.tapLabel(text(R.string.repositories_favorite))
        app.waitFor("★ 1")
        // 204 means the star now exists on the server.
        assertEquals(204, app.ask("user/starred/mina/ubgitea"))

        app.tap(text(R.string.repositories_tab_favorites))
        app.waitFor("Mina's fork")
        // Unstars again, so later tests meet the server as this one found it.
        app.ask("user/starred/mina/ubgitea", "DELETE")
    }

    @Test
    fun aRepositorysBranchOpensItsTreeAndFiles() {
        val app = AppHarness(compose).launch().signIn()
        app.tap("Gitea client for Android")
        app.waitFor(text(R.string.repositories_protected_branch))
        app.tap("main")
        app.tap("src")
        app.waitFor("build")
        // Back leaves src for the branch's root folder.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.tap("README.md")
        app.waitFor("# UB Gitea")

        // Back leaves the file for its folder, and the breadcrumbs lead to the root.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("pom.xml")
        // The file's text is gone once back has returned to the folder.
        assertFalse(app.shows("# UB Gitea"))
    }
}
