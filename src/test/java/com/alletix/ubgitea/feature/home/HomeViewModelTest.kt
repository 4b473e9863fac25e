/*
 * Checks the home screen's activity timeline, its counts for today and its category filter. A
 * fixed now and the UTC zone make "today" deterministic. FakeGitea serves the current user, that
 * user's activity feed and two issue-search endpoints whose counts come from X-Total-Count. The
 * test waits for Content whose summary has finished loading, then selects the issue filter and
 * reads the filtered timeline.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.activity.GiteaActivityApi
import com.alletix.ubgitea.data.auth.AuthApi
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.data.workitems.GiteaWorkSearchApi
import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /**
     * Builds one activity event as JSON, with the given id, op_type and created instant.
     */
    private fun event(id: Int, op: String, created: String) =
        """{"id":$id,"op_type":"$op","act_user":{"login":"alice"},"repo":{"name":"app","owner":{"login":"team"}},
            "ref_name":"refs/heads/main","content":"","created":"$created"}"""

    @Test
    fun showsTheOwnTimelineWithTodaysAndAttentionCounts() {
        val search = "/api/v1/repos/issues/search?state=open"
        val gitea = FakeGitea().apply {
            on("/api/v1/user", """{"id":1,"login":"alice"}""")
            // Events 3 and 2 fall on the same day as now. Event 1 falls on the day before, so it
            // stays out of today's counts.
            on(
                "/api/v1/users/alice/activities/feeds",
                "[${event(3, "commit_repo", "2024-05-01T10:00:00Z")},${event(2, "create_issue", "2024-05-01T09:00:00Z")}," +
                    "${event(1, "commit_repo", "2024-04-30T09:00:00Z")}]",
            )
            // limit=1 requests a single item. The count comes from the header, so an empty body
            // still yields 3.
            on("$search&type=pulls&review_requested=true&page=1&limit=1", "[]", mapOf("X-Total-Count" to "3"))
            on("$search&type=issues&assigned=true&page=1&limit=1", "[]", mapOf("X-Total-Count" to "2"))
        }
        val config = UBGiteaOAuthDefaults.config
        val repositories = GiteaRepositoryBrowserApi(config, gitea, FakeGitea.token)
        val viewModel = HomeViewModel(
            authGateway = AuthApi(config, gitea),
            tokenProvider = FakeGitea.token,
            activity = GiteaActivityApi(config, gitea, FakeGitea.token),
            workSearch = GiteaWorkSearchApi(config, gitea, FakeGitea.token),
            organizations = repositories,
            favorites = repositories,
            now = { Instant.parse("2024-05-01T12:00:00Z").toEpochMilli() },
            zone = { ZoneOffset.UTC },
        )

        viewModel.open()
        val content = viewModel.state.awaitState { it is HomeUiState.Content && !it.summary.isLoading } as HomeUiState.Content
        viewModel.selectFilter(ActivityCategory.ISSUE)

        // The timeline lists the newest event first: ids 3, 2, 1.
        assertEquals(listOf(3L, 2L, 1L), content.timeline.map { it.id })
        // todayPushes is event 3 (commit_repo, today) and todayIssuesOpened is event 2
        // (create_issue). The commit_repo in event 1 is from the day before.
        assertEquals(HomeSummary(todayPushes = 1, todayIssuesOpened = 1, reviewRequested = 3, assignedIssues = 2, isLoading = false), content.summary)
        // content was captured before selectFilter, so the filtered list is read from the current
        // state. Only event 2, the create_issue event, remains under ISSUE.
        assertEquals(listOf(2L), (viewModel.state.value as HomeUiState.Content).visibleTimeline.map { it.id })
    }
}
