/*
 * Drives MainActivity through AppHarness against the Gitea server it runs, checking the home,
 * work, work-item and notification screens by the texts they show. Each test launches signed out,
 * signs in through the Repositories tab, then taps and waits for texts. text() formats the app's
 * own string resources, so the checks follow the displayed wording. A shows() check comes only
 * after a waitFor, so the screen has already changed when something is checked to be absent.
 */
package com.alletix.ubgitea

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.alletix.ubgitea.AppHarness.Companion.text
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 to 9: the home timeline, work across repositories, a repository's work items, notifications. */
@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    /**
     * The empty rule launches no activity of its own: AppHarness builds MainActivity with
     * Robolectric, and the rule only finds and drives its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun homeShowsTodaysCountsTheAttentionCountsAndTheTimeline() {
        val app = AppHarness(compose).launch().signIn()
        app.tap(text(R.string.shell_tab_home))
        // The data file asks mina's review once and assigns her two open issues.
        app.waitFor(text(R.string.home_attention_detail, 1, 2))
        app.waitFor(text(R.string.home_timeline))
        app.waitFor("alletix/ubgitea")
    }

    @Test
    fun workListsIssuesAndPullRequestsAcrossRepositoriesByState() {
        val app = AppHarness(compose).launch().signIn()
        app.tap(text(R.string.shell_tab_work))
        app.waitFor("Add a usage example")
        // Switching the state filter to closed replaces the open list with the closed one.
        app.tap(text(R.string.work_state_closed))
        app.waitFor("Fix tree paging")
        // Checked only after the closed issue has appeared, so the open issue is gone rather than
        // not yet drawn.
        assertFalse(app.shows("Add a usage example"))
    }

    @Test
    fun aRepositorysIssuesOpenWithTheirCommentsAndAWrongPageIsRefused() {
        val app = AppHarness(compose).launch().signIn()
        app.tap("Gitea client for Android")
        app.tapLabel(text(R.string.repositories_work_items))
        app.tap("Crash when opening an empty repository")
        app.waitFor("I can reproduce this")
        // Back leaves the issue for the repository's work-item list.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("Star button does nothing offline")
        // Types into the first text field on the screen, the page-jump field here, asking for page
        // 9.
        app.type("9")
        app.tap(text(R.string.workitems_page_jump_go))
        // The refusal message is formatted with 1, as the screen formats it for this repository's
        // work items.
        app.waitFor(text(R.string.workitems_page_jump_out_of_range, 1))
    }

    @Test
    fun notificationsShowTheUnreadOnesThenAll() {
        val app = AppHarness(compose).launch().signIn()
        app.tap(text(R.string.shell_tab_notifications))
        app.waitFor("Add the notification list")
        // The tab carries the unread count: three of mina's notifications are unread.
        app.until("the unread count") { compose.onAllNodesWithText("3", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The list starts filtered to unread notifications, so a read one stays hidden until the
        // filter is set to all.
        assertFalse(app.shows("Fix tree paging"))
        app.tap(text(R.string.notifications_filter_all))
        app.waitFor("Fix tree paging")
    }
}
