package com.alletix.ubgitea.data.repositories

/**
 * Narrow capability infrastructure can use to force token renewal after an
 * authentication-expired response.
 */
public interface ReactiveTokenProvider : BearerTokenProvider {
    /**
     * Returns the renewed token. callAuthenticated treats a blank result as failure and rethrows
     * the original expiry.
     */
    public suspend fun forceRefresh(): String
}
