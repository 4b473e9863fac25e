/*
 * Renders the notifications screen with one unread issue notification under the unread filter and
 * checks the filter chips and callbacks. Each callback feeds a counter or a list that the test
 * asserts after clicking. Filter labels are looked up from string resources through the
 * Robolectric application context, so the lookups match whatever text the screen shows.
 */
package com.alletix.ubgitea.feature.notifications

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.notifications.NotificationSubjectState
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import com.alletix.ubgitea.domain.notifications.NotificationSummary
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheNotificationUnderTheUnreadFilter() {
        val notification = NotificationSummary(
            id = 7, repositoryOwner = "team", repositoryName = "app", title = "Fix the login crash",
            subjectType = NotificationSubjectType.ISSUE, subjectState = NotificationSubjectState.OPEN,
            subjectNumber = 12, isUnread = true, updatedAtEpochMillis = System.currentTimeMillis(),
        )
        // Records each notification passed to onNotificationSelected.
        val opened = mutableListOf<NotificationSummary>()
        // Counts onShowAll calls. The other callbacks do nothing.
        var showAll = 0
        compose.setContent {
            UBGiteaTheme(darkTheme = false) {
                NotificationsScreen(
                    state = NotificationsUiState.Content(listOf(notification), page = 1, hasNextPage = false, unreadOnly = true),
                    onShowUnreadOnly = {}, onShowAll = { showAll++ }, onNotificationSelected = { opened += it },
                    onNextPage = {}, onPreviousPage = {}, onRetry = {}, onBack = {}, onAuthenticationExpired = {},
                    accountName = "me", instanceHost = "gitea.example", onViewSettings = {}, onLogout = {},
                )
            }
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        compose.onNodeWithText(context.getString(R.string.notifications_filter_unread)).assertIsSelected()
        // Clicking All only invokes onShowAll. The state is fixed, so the same item is still on
        // screen to be clicked next.
        compose.onNodeWithText(context.getString(R.string.notifications_filter_all)).assertIsNotSelected().performClick()
        compose.onNodeWithText("Fix the login crash").performClick()
        // Exactly one click on All and one selection, of the item that was shown.
        assertEquals(1, showAll)
        assertEquals(listOf(notification), opened)
    }
}
