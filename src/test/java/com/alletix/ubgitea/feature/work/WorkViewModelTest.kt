/*
 * Checks that WorkViewModel first loads page 1 of open issues without assigned=true. Once
 * ASSIGNED_TO_ME is selected, it must load page 1 again with assigned=true, against canned search
 * answers from FakeGitea.
 */
package com.alletix.ubgitea.feature.work

import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.workitems.GiteaWorkSearchApi
import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    private fun hit(number: Int, title: String) =
        """[{"number":$number,"title":"$title","state":"open","user":{"login":"bob"},"comments":2,
            "repository":{"name":"app","owner":"team"},"updated_at":"2024-05-01T10:00:00Z"}]"""

    @Test
    fun changingTheScopeReloadsTheFirstPageForThatScope() {
        val search = "/api/v1/repos/issues/search"
        val gitea = FakeGitea().apply {
            // FakeGitea first tries the path plus the exact raw query, so these keys match only if
            // the API sends these parameters in this order. Any other query falls back to the bare
            // path, which is not registered here, and gets 404.
            on("$search?state=open&page=1&limit=20", hit(1, "Everyone's issue"))
            on("$search?state=open&assigned=true&page=1&limit=20", hit(7, "Mine to fix"))
        }
        val viewModel = WorkViewModel(GiteaWorkSearchApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token))

        viewModel.open()
        val everyone = viewModel.state.awaitState { it is WorkUiState.Content } as WorkUiState.Content
        viewModel.selectScope(WorkScope.ASSIGNED_TO_ME)
        // A StateFlow hands out its current value, so waiting for any Content could return the
        // earlier list. The scope check waits for the reloaded one.
        val assigned = viewModel.state.awaitState {
            it is WorkUiState.Content && it.query.scope == WorkScope.ASSIGNED_TO_ME
        } as WorkUiState.Content

        assertEquals(listOf("Everyone's issue"), everyone.items.map { it.title })
        assertEquals(listOf(7L to "Mine to fix"), assigned.items.map { it.number to it.title })
        assertEquals(1, assigned.page)
    }
}
