/*
 * Pins down the retry rule of callAuthenticated. A call that fails with AuthenticationExpired is
 * retried once with the token from forceRefresh when the retry switch is on. A missing stored
 * token stops the flow before any call is made. The call lambda records every token it is given in
 * sent, and each assertion checks that list.
 */
package com.alletix.ubgitea.data.repositories

import com.alletix.ubgitea.core.network.ApiFailure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CallAuthenticatedTest {
    /**
     * Stub provider that returns a fixed stored token, which may be null, and a fixed refreshed
     * token.
     */
    private class Provider(val token: String?, val refreshed: String) : ReactiveTokenProvider {
        override suspend fun accessToken(): String? = token
        override suspend fun forceRefresh(): String = refreshed
    }

    private val sent = mutableListOf<String>()

    /** Succeeds only with the token "fresh". */
    private val call: suspend (String) -> String = { token ->
        sent += token
        if (token != "fresh") throw ApiFailure.AuthenticationExpired()
        "ok"
    }

    /**
     * Runs callAuthenticated with a fixed retry switch and returns the thrown failure, or null if
     * the call succeeds.
     */
    private fun attempt(provider: BearerTokenProvider, retry: Boolean): Throwable? =
        runCatching { runBlocking { callAuthenticated(provider, { retry }, call) } }.exceptionOrNull()

    @Test
    fun retriesOnceWithARefreshedTokenAfterExpiry() = runBlocking {
        assertEquals("ok", callAuthenticated(Provider("stale", "fresh"), { true }, call))
        assertEquals(listOf("stale", "fresh"), sent)

        // A second expiry is not retried again.
        sent.clear()
        // The refreshed token fails too, and this second expiry propagates instead of being
        // retried.
        assertTrue(attempt(Provider("stale", "also-stale"), retry = true) is ApiFailure.AuthenticationExpired)
        assertEquals(listOf("stale", "also-stale"), sent)
    }

    @Test
    fun refusesWithoutAToken() {
        // No stored token: nothing is sent.
        assertTrue(attempt(Provider(null, "fresh"), retry = true) is ApiFailure.AuthenticationExpired)
        assertTrue(sent.isEmpty())
        // No refreshed token, or retry switched off: the first expiry stands.
        assertTrue(attempt(Provider("stale", ""), retry = true) is ApiFailure.AuthenticationExpired)
        assertTrue(attempt(Provider("stale", "fresh"), retry = false) is ApiFailure.AuthenticationExpired)
        assertEquals(listOf("stale", "stale"), sent)
    }
}
