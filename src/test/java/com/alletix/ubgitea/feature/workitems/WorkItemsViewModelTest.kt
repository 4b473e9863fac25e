/*
 * Checks that WorkItemsViewModel lists a repository's issues with paging taken from the response
 * headers. It then opens the one listed issue and loads its detail and comments, all from
 * FakeGitea's canned answers.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.workitems.GiteaWorkItemsApi
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkItemsViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    @Test
    fun listsARepositorysIssuesWithTheirPageCountAndOpensOneWithItsComments() {
        val issue = """{"number":12,"title":"Crash on start","state":"open","user":{"login":"bob"},"body":"Steps",
            "created_at":"2024-05-01T09:00:00Z","updated_at":"2024-05-01T10:00:00Z"}"""
        val gitea = FakeGitea().apply {
            // This route has no query, so FakeGitea answers it whatever paging parameters are
            // sent. The total of 45 and X-HasMore true are what the page-count and next-page
            // assertions below depend on.
            on("/api/v1/repos/team/app/issues", "[$issue]", mapOf("X-Total-Count" to "45", "X-HasMore" to "true"))
            on("/api/v1/repos/team/app/issues/12", issue)
            on(
                "/api/v1/repos/team/app/issues/12/comments",
                """[{"id":5,"user":{"login":"carol"},"body":"Seen it too","created_at":"2024-05-01T11:00:00Z","updated_at":"2024-05-01T11:00:00Z"}]""",
            )
        }
        val viewModel = WorkItemsViewModel(GiteaWorkItemsApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token))

        viewModel.open(WorkItemsTarget(RepositoryCoordinates.of("team", "app")))
        val list = viewModel.state.awaitState { it is WorkItemsUiState.IssueList } as WorkItemsUiState.IssueList
        // single() also fails the test unless the list held exactly one issue.
        viewModel.openIssue(list.items.single())
        // Detail and comments come from two separate routes, checked below by title, body and
        // comment text.
        val detail = viewModel.state.awaitState { it is WorkItemsUiState.IssueDetailContent } as WorkItemsUiState.IssueDetailContent

        assertEquals(Triple(1, true, 3), Triple(list.page, list.hasNextPage, list.totalPages))
        assertEquals("Crash on start" to "Steps", detail.detail.title to detail.detail.body)
        assertEquals(listOf("Seen it too"), detail.comments.map { it.body })
    }
}
