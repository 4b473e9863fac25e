/*
 * Checks that the code browser lists a branch's root directory with folders ahead of files and
 * opens a file as decoded text. A FakeGitea answers the contents listing and the single file
 * request. The test drives the view model from open to Directory to File by awaiting each state in
 * turn.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeBrowserViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    @Test
    fun listsTheRootFoldersFirstAndOpensAFileAsText() {
        val contents = "/api/v1/repos/team/app/contents"
        val gitea = FakeGitea().apply {
            // The listing returns the file before the folder, so the asserted order shows that
            // folders are sorted first.
            on(
                contents,
                """[{"name":"README.md","path":"README.md","type":"file","size":6},
                    {"name":"src","path":"src","type":"dir","size":0}]""",
            )
            // This base64 body is what the view model must render as the text asserted below.
            on("$contents/README.md", """{"name":"README.md","path":"README.md","type":"file","size":6,"encoding":"base64","content":"aGVsbG8K"}""")
        }
        val viewModel = CodeBrowserViewModel(GiteaRepositoryBrowserApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token))

        viewModel.open(CodeBrowserTarget(RepositoryCoordinates.of("team", "app"), RepositoryRef.of("main"), CodeReferenceKind.BRANCH))
        val root = viewModel.state.awaitState { it is CodeBrowserUiState.Directory } as CodeBrowserUiState.Directory
        // Folders sort first, so the last entry is README.md.
        viewModel.openEntry(root.entries.last())
        val file = viewModel.state.awaitState { it is CodeBrowserUiState.File } as CodeBrowserUiState.File

        assertEquals(listOf("src", "README.md"), root.entries.map { it.name })
        assertEquals("hello\n", (file.content as ContentClassification.Text).renderedText)
        // The opened file keeps the directory's entries as its siblings.
        assertEquals(root.entries, file.siblingEntries)
    }
}
