package com.alletix.ubgitea.core.auth.android

import com.alletix.ubgitea.data.auth.AuthenticationGateway
import com.alletix.ubgitea.data.auth.TokenSet
import com.alletix.ubgitea.data.auth.TokenVault
import com.alletix.ubgitea.data.repositories.ReactiveTokenProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [ReactiveTokenProvider] that refreshes a stored session before its access
 * token expires and serializes concurrent refresh attempts behind a mutex.
 *
 * When nothing is stored, [accessToken] yields an empty token instead of
 * throwing; when the stored session cannot be refreshed, the still-stored
 * access token is returned.
 */
class RefreshingTokenProvider(
    private val tokenVault: TokenVault,
    private val gateway: AuthenticationGateway,
    private val now: () -> Long = System::currentTimeMillis,
) : ReactiveTokenProvider {
    /**
     * Callers queue here, so a later caller reads what the first refresh stored rather than
     * reusing the same refresh token. The lock is not reentrant.
     */
    private val mutex = Mutex()

    override suspend fun accessToken(): String = mutex.withLock {
        val stored: TokenSet = tokenVault.read() ?: return@withLock ""
        val refreshToken = stored.refreshToken
        val expiresAt = stored.expiresAtEpochMillis
        // A null expiry never triggers a refresh. With expiresAt 1_000_000, refresh starts once
        // now() reaches 940_000.
        val expired = expiresAt != null && expiresAt - REFRESH_SKEW_MILLIS <= now()
        if (expired && refreshToken != null) {
            refreshOrFallBack(stored.accessToken, refreshToken)
        } else {
            stored.accessToken
        }
    }

    override suspend fun forceRefresh(): String = mutex.withLock {
        val stored: TokenSet = tokenVault.read() ?: return@withLock ""
        val refreshToken = stored.refreshToken ?: return@withLock stored.accessToken
        refreshOrFallBack(stored.accessToken, refreshToken)
    }

    private suspend fun refreshOrFallBack(
        staleAccessToken: String,
        refreshToken: String,
    ): String = try {
        val refreshed = gateway.refreshToken(refreshToken, now())
        // Stored before returning so the next locked read sees the refreshed set.
        tokenVault.store(refreshed)
        refreshed.accessToken
    } catch (cancellation: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
        // returning the stale token.
        throw cancellation
    } catch (exception: Exception) {
        // Best-effort: keep using the still-stored access token when refresh cannot proceed.
        staleAccessToken
    }

    private companion object {
        /** Refresh once a token is within a minute of expiry. */
        const val REFRESH_SKEW_MILLIS = 60_000L
    }
}
