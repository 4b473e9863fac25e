/*
 * Checks the compare workflow. One commit's file is pinned to the left, the same path is then
 * picked at another commit, and the result is a line-by-line comparison whose sides can be
 * swapped. FakeGitea serves both versions of the file, keyed by the ref query parameter. The view
 * model is driven only through useCommitFile and swapSides, and the test awaits each resulting
 * state.
 */
package com.alletix.ubgitea.feature.compare

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.settings.AppSettingsStore
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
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
class CodeWorkbenchViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /**
     * Settings stub with both switches off and setters that do nothing.
     */
    private val settings = object : AppSettingsStore {
        override fun isReactiveAuthRetryEnabled() = false
        override fun setReactiveAuthRetryEnabled(enabled: Boolean) = Unit
        override fun isFavoritePushNotificationsEnabled() = false
        override fun setFavoritePushNotificationsEnabled(enabled: Boolean) = Unit
    }

    @Test
    fun comparesAPinnedFileWithAnotherLineByLineAndSwapsSides() {
        val file = "/api/v1/repos/team/app/contents/a.txt"
        val gitea = FakeGitea().apply {
            // The two bodies differ only by ref. The row kinds asserted below show that they match
            // everywhere except the middle line.
            on("$file?ref=c1", """{"name":"a.txt","path":"a.txt","type":"file","size":4,"encoding":"base64","content":"YQpiCg=="}""")
            on("$file?ref=c2", """{"name":"a.txt","path":"a.txt","type":"file","size":4,"encoding":"base64","content":"YQpjCg=="}""")
        }
        val repository = RepositoryCoordinates.of("team", "app")
        val viewModel = CodeWorkbenchViewModel(GiteaRepositoryBrowserApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token), settings)

        // Pins c1 on the left. Awaiting pending makes sure the pin is recorded before the second
        // pick.
        viewModel.useCommitFile(repository, "c1", "c1", "a.txt", CompareSide.LEFT)
        viewModel.state.awaitState { it.pending != null }
        // With side set to null, the second file fills the remaining side and the comparison
        // becomes Ready.
        viewModel.useCommitFile(repository, "c2", "c2", "a.txt", side = null)
        val session = (viewModel.state.awaitState { it.compare is CompareUiState.Ready }.compare as CompareUiState.Ready).session

        assertEquals("c1" to "c2", session.left.refLabel to session.right.refLabel)
        assertEquals(listOf(CompareRowKind.SAME, CompareRowKind.CHANGED, CompareRowKind.SAME), session.rows.map { it.kind })
        viewModel.swapSides()
        // The wait ends only once c2 has moved to the left.
        val swapped = viewModel.state.awaitState { (it.compare as? CompareUiState.Ready)?.session?.left?.refLabel == "c2" }
        // After the swap, nothing is left pending.
        assertEquals(null, swapped.pending)
    }
}
