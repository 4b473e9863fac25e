/*
 * Hands the vault's stored access token to callers that need a bearer token, or an empty string
 * when the vault read gives null.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.data.auth.TokenVault
import com.alletix.ubgitea.data.repositories.BearerTokenProvider

private class TokenVaultBearerTokenProvider(
    private val tokenVault: TokenVault,
) : BearerTokenProvider {
    override suspend fun accessToken(): String = tokenVault.read()?.accessToken.orEmpty()
}
