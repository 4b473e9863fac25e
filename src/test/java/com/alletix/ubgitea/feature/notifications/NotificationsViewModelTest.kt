/*
 * Checks that the notifications view model loads unread threads first, then switches to all
 * threads, and separately reads the unread count, each from its own FakeGitea endpoint. The unread
 * and all requests differ only in status-types=unread versus all=true. Both ask for page 1 with a
 * limit of 20.
 */
package com.alletix.ubgitea.feature.notifications

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.notifications.GiteaNotificationsApi
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /**
     * Wraps one thread in a JSON array. The subject URL ends with the same id.
     */
    private fun thread(id: Int, title: String, unread: Boolean) =
        """[{"id":$id,"unread":$unread,"updated_at":"2024-05-01T10:00:00Z","repository":{"name":"app","owner":{"login":"team"}},
            "subject":{"title":"$title","type":"Issue","state":"open","url":"https://gitea.example/api/v1/repos/team/app/issues/$id"}}]"""

    @Test
    fun showsUnreadThenAllNotificationsAndTheUnreadCount() {
        val notifications = "/api/v1/notifications"
        val gitea = FakeGitea().apply {
            on("$notifications?status-types=unread&page=1&limit=20", thread(1, "New bug", unread = true))
            on("$notifications?all=true&page=1&limit=20", thread(2, "Old question", unread = false))
            // The count endpoint answers new = 4, which is checked through unreadCount.
            on("$notifications/new", """{"new":4}""")
        }
        val viewModel = NotificationsViewModel(GiteaNotificationsApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token))

        viewModel.open()
        val unread = viewModel.state.awaitState { it is NotificationsUiState.Content } as NotificationsUiState.Content
        viewModel.showAll()
        // Waits specifically for unreadOnly to be false, because the unread content already
        // satisfied the plain Content check.
        val all = viewModel.state.awaitState { it is NotificationsUiState.Content && !it.unreadOnly } as NotificationsUiState.Content
        viewModel.refreshUnreadCount()

        assertEquals(listOf("New bug"), unread.items.map { it.title })
        assertEquals(listOf("Old question"), all.items.map { it.title })
        // Awaits a non-null unreadCount after the call to refreshUnreadCount.
        assertEquals(4, viewModel.unreadCount.awaitState { it != null })
    }
}
