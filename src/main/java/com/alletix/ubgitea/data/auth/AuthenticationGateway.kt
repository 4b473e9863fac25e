/*
 * Suspending contract for code exchange, token refresh and current-user lookup; callers pass the
 * current time so expiry can be computed.
 */
package com.alletix.ubgitea.data.auth

interface AuthenticationGateway {
    suspend fun exchangeCode(authorizationCode: String, verifier: String, nowEpochMillis: Long): TokenSet
    suspend fun refreshToken(refreshToken: String, nowEpochMillis: Long): TokenSet
    suspend fun getAuthenticatedUser(accessToken: String): AuthenticatedUser
}
