/*
 * Checks what the repository list shows for a restored session. Repositories appear newest first,
 * each with its most recently pushed branch. A retry also reloads the account behind the current
 * answers instead of keeping the earlier one. The vault stub always returns a stored token and the
 * pending store holds no OAuth transaction, so the view model starts from a restored session with
 * no login step. The same browser API instance fills all three repository roles.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.core.auth.android.PendingAuthTransactionStore
import com.alletix.ubgitea.core.auth.protocol.OAuthTransaction
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.data.auth.AuthApi
import com.alletix.ubgitea.data.auth.TokenSet
import com.alletix.ubgitea.data.auth.TokenVault
import com.alletix.ubgitea.data.repositories.GiteaRepositoryBrowserApi
import com.alletix.ubgitea.testing.FakeGitea
import com.alletix.ubgitea.testing.MainDispatcherRule
import com.alletix.ubgitea.testing.awaitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryListViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /**
     * Token vault stub: read always returns "token" with its other two fields null, and store and
     * clear do nothing.
     */
    private val vault = object : TokenVault {
        override suspend fun store(tokens: TokenSet) = Unit
        override suspend fun read() = TokenSet("token", null, null)
        override suspend fun clear() = Unit
    }
    private val pending = object : PendingAuthTransactionStore {
        override suspend fun save(transaction: OAuthTransaction) = Unit
        // consume returns null, so no OAuth callback is waiting to be completed.
        override suspend fun consume(): OAuthTransaction? = null
        override suspend fun clear() = Unit
    }

    @Test
    fun restoredSessionShowsTheNewestRepositoriesWithTheirLastPushedBranch() {
        val gitea = FakeGitea().apply {
            on("/api/v1/user", """{"id":1,"login":"alice","full_name":"Alice"}""")
            // "old" is listed before "app" but was updated a day earlier, so the expected order
            // shows sorting by updated_at.
            on(
                "/api/v1/user/repos",
                """[{"owner":{"login":"team"},"name":"old","private":false,"fork":false,"updated_at":"2024-05-01T10:00:00Z"},
                    {"owner":{"login":"team"},"name":"app","private":false,"fork":false,"updated_at":"2024-05-02T10:00:00Z"}]""",
            )
            // main is protected and older. feature has the later commit timestamp and is expected
            // as the last pushed branch.
            on(
                "/api/v1/repos/team/app/branches",
                """[{"name":"main","commit":{"id":"a1","timestamp":"2024-05-01T10:00:00Z"},"protected":true},
                    {"name":"feature","commit":{"id":"b2","timestamp":"2024-05-02T09:00:00Z"},"protected":false}]""",
            )
        }
        val api = GiteaRepositoryBrowserApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token)

        // There is no open call, because the view model starts loading as soon as it is
        // constructed.
        val viewModel = RepositoryListViewModel(vault, pending, AuthApi(UBGiteaOAuthDefaults.config, gitea), api, api, api)

        val content = viewModel.state.awaitState {
            // Waits past any Content in which the first repository's branch is still Loading,
            // since branches resolve after the list does.
            it is RepositoryListUiState.Content && it.repositories.first().lastPushedBranch != LastPushedBranchUiState.Loading
        } as RepositoryListUiState.Content
        assertEquals("Alice", content.accountName)
        assertEquals(listOf("app", "old"), content.repositories.map { it.coordinates.name })
        // The branch is resolved for "app", which sorts first.
        assertEquals(LastPushedBranchUiState.Loaded("feature"), content.repositories.first().lastPushedBranch)
    }

    @Test
    fun aRestoredSessionListsItsOwnAccountsRepositoriesNotTheEarlierOnes() {
        val gitea = FakeGitea().apply {
            on("/api/v1/user", """{"id":1,"login":"alice","full_name":"Alice"}""")
            on("/api/v1/user/repos", """[{"owner":{"login":"alice"},"name":"app","private":false,"fork":false,"updated_at":"2024-05-01T10:00:00Z"}]""")
        }
        val api = GiteaRepositoryBrowserApi(UBGiteaOAuthDefaults.config, gitea, FakeGitea.token)
        val viewModel = RepositoryListViewModel(vault, pending, AuthApi(UBGiteaOAuthDefaults.config, gitea), api, api, api)
        viewModel.state.awaitState { it is RepositoryListUiState.Content }

        // After the first load, the fake is switched to answer as a different account with a
        // different repository.
        gitea.on("/api/v1/user", """{"id":2,"login":"bob","full_name":"Bob"}""")
        gitea.on("/api/v1/user/repos", """[{"owner":{"login":"bob"},"name":"tool","private":false,"fork":false,"updated_at":"2024-05-01T10:00:00Z"}]""")
        // An unparsable starred list makes showFavorites end in Error.
        gitea.on("/api/v1/user/starred", "not json")
        viewModel.showFavorites()
        viewModel.state.awaitState { it is RepositoryListUiState.Error }
        // The retry reloads everything. With the swapped answers, the list must show the second
        // account.
        viewModel.retry()

        val content = viewModel.state.awaitState { it is RepositoryListUiState.Content } as RepositoryListUiState.Content
        assertEquals("Bob", content.accountName)
        // Only the second account's repository appears, and nothing carries over from the first
        // load.
        assertEquals(listOf("tool"), content.repositories.map { it.coordinates.name })
    }
}
