/*
 * Checks that the launch-time update check offers a release only when its published version code
 * is strictly above the installed one. Each case serves one JSON release body from a MockWebServer
 * and builds a fresh view model with installed code 8 pointed at that server. It then calls
 * checkAtLaunch and returns the first state that has left CHECKING.
 */
package com.alletix.ubgitea.core.update

import com.alletix.ubgitea.testing.MainDispatcherRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    private val server = MockWebServer()

    /**
     * Enqueues one response per call, so each view model reads exactly the body queued for it. The
     * installer throws if invoked, so any install attempt fails the test.
     */
    private fun checkAtLaunchAgainst(publishedVersionCode: Int): AppUpdateUiState = runBlocking {
        server.enqueue(MockResponse().setBody("""{"versionCode": $publishedVersionCode, "versionName": "0.2.7"}"""))
        val viewModel = AppUpdateViewModel(
            source = HttpAppReleaseSource(url = server.url("/version.json").toString()),
            installedVersionCode = 8,
            installedVersionName = "0.2.6",
            installer = object : AppUpdateInstaller {
                override suspend fun install(onProgress: (Float) -> Unit, onInstalling: () -> Unit) = error("unused")
            },
        )
        viewModel.checkAtLaunch()
        // Bounded to five seconds so a check stuck in CHECKING fails the test instead of hanging
        // it.
        withTimeout(5_000) { viewModel.state.first { it.check != UpdateCheck.CHECKING } }
    }

    @Test
    fun offersOnlyAStrictlyNewerVersionCode() {
        val newer = checkAtLaunchAgainst(9)
        assertEquals(UpdateCheck.AVAILABLE, newer.check)
        assertEquals(9, newer.prompt?.versionCode)

        // An equal code (8) and an older code (7) both count as up to date, and neither produces a
        // prompt.
        for (published in listOf(8, 7)) {
            val notNewer = checkAtLaunchAgainst(published)
            assertEquals(UpdateCheck.UP_TO_DATE, notNewer.check)
            assertNull(notNewer.prompt)
        }
    }
}
