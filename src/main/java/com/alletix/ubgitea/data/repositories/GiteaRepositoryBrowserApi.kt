package com.alletix.ubgitea.data.repositories

import com.alletix.ubgitea.core.network.ApiFailure

suspend fun <T> callAuthenticated(
    tokenProvider: BearerTokenProvider,
    reactiveAuthRetryEnabled: () -> Boolean,
    call: suspend (String) -> T,
): T {
    val token = tokenProvider.accessToken()
    // A blank token fails before any request is sent.
    if (token.isBlank()) throw ApiFailure.AuthenticationExpired()
    return try {
        call(token)
    } catch (expired: ApiFailure.AuthenticationExpired) {
        // There is at most one retry. The original error is rethrown if the provider cannot
        // refresh, retry is disabled, or the new token is blank. An expiry on the retry
        // propagates.
        val reactive = tokenProvider as? ReactiveTokenProvider ?: throw expired
        if (!reactiveAuthRetryEnabled()) throw expired
        val refreshedToken = reactive.forceRefresh()
        if (refreshedToken.isBlank()) throw expired
        call(refreshedToken)
    }
}
