/*
 * Walks the history view model from the commit list to one commit and then to a single file's
 * diff. FakeGitea answers the commit list, the commit detail and the .diff endpoints. The commit
 * JSON is left unclosed, so the same string can either be closed plainly for the list or extended
 * with a files array for the detail.
 */
package com.alletix.ubgitea.feature.history

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.history.GiteaHistoryApi
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.history.DiffLine
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    @Test
    fun opensACommitFromTheListAndThenItsFileDiff() {
        val commit = """{"sha":"c0ffee1234","commit":{"message":"Fix intro","author":{"name":"Alice","date":"2024-05-01T10:00:00Z"}}"""
        val gitea = FakeGitea().apply {
            // Adds the closing brace that the shared commit string lacks.
            on("/api/v1/repos/team/app/commits", "[$commit}]")
            // Extends the same commit with a files array before closing it.
            on("/api/v1/repos/team/app/git/commits/c0ffee1234", """$commit,"files":[{"filename":"README.md","status":"modified"}]}""")
            on(
                "/api/v1/repos/team/app/git/commits/c0ffee1234.diff",
                "diff --git a/README.md b/README.md\n--- a/README.md\n+++ b/README.md\n@@ -1 +1 @@\n-old\n+new\n",
            )
        }
        val config = UBGiteaOAuthDefaults.config
        val viewModel = HistoryViewModel(
            GiteaRepositoryBrowserApi(config, gitea, FakeGitea.token),
            GiteaHistoryApi(config, gitea, FakeGitea.token),
        )

        viewModel.open(HistoryTarget(RepositoryCoordinates.of("team", "app"), RepositoryRef.of("main")))
        val list = viewModel.state.awaitState { it is HistoryUiState.CommitList } as HistoryUiState.CommitList
        viewModel.openCommit(list.commits.single())
        // Waits until the patch is also Loaded before opening the file diff, whose rows are later
        // checked against that patch.
        val detail = viewModel.state.awaitState {
            it is HistoryUiState.CommitDetailContent && it.patch is PatchUiState.Loaded
        } as HistoryUiState.CommitDetailContent
        viewModel.openFileDiff(detail.files.single())

        // Reads state.value directly without awaiting, which requires openFileDiff to set
        // selectedFile at once.
        val diff = (viewModel.state.value as HistoryUiState.CommitDetailContent).selectedFile!!
        assertEquals("Fix intro", detail.commit.message)
        assertEquals("README.md", diff.file.path)
        // The single -old/+new hunk pairs into exactly one row.
        assertEquals(DiffLine.Removed("old") to DiffLine.Added("new"), diff.rows.single().let { it.left to it.right })
    }
}
