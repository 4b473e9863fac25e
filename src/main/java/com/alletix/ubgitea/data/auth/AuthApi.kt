/*
 * Talks to the OAuth server through HttpTransport to exchange an authorization code and PKCE
 * verifier for tokens, to refresh tokens and to fetch the signed-in user. Both token calls POST a
 * form to the same access-token endpoint and share parseTokenResponse. That function checks the
 * JSON and turns the expires_in seconds into an absolute epoch-millis deadline with saturating
 * arithmetic. Each response goes through requireSuccess before it is parsed, and a body that
 * cannot be parsed or that lacks a required field raises ApiFailure.InvalidResponse.
 */
package com.alletix.ubgitea.data.auth

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.core.network.requireSuccess

class AuthApi(
    private val config: OAuthClientConfig,
    private val transport: HttpTransport,
    private val gson: Gson = Gson(),
) : AuthenticationGateway {
    override suspend fun exchangeCode(
        authorizationCode: String,
        verifier: String,
        nowEpochMillis: Long,
    ): TokenSet {
        // A blank code fails with IllegalArgumentException before any network call is made.
        require(authorizationCode.isNotBlank()) { "Authorization code cannot be blank" }
        val response = transport.postForm(
            config.baseUri.resolve("/login/oauth/access_token").toString(),
            mapOf(
                "grant_type" to "authorization_code",
                "client_id" to config.clientId,
                "redirect_uri" to config.redirectUri.toString(),
                "code" to authorizationCode,
                "code_verifier" to verifier,
            ),
        ).requireSuccess()
        // A code exchange has no earlier refresh token, so a response without refresh_token gives
        // a TokenSet whose refreshToken is null.
        return parseTokenResponse(
            body = response.body,
            nowEpochMillis = nowEpochMillis,
            fallbackRefreshToken = null,
        )
    }

    override suspend fun refreshToken(
        refreshToken: String,
        nowEpochMillis: Long,
    ): TokenSet {
        require(refreshToken.isNotBlank()) { "Refresh token cannot be blank" }
        val response = transport.postForm(
            config.baseUri.resolve("/login/oauth/access_token").toString(),
            mapOf(
                "grant_type" to "refresh_token",
                "client_id" to config.clientId,
                "refresh_token" to refreshToken,
            ),
        ).requireSuccess()
        // If the server leaves out refresh_token or sends it blank, the token just used is kept,
        // so the caller can still refresh later.
        return parseTokenResponse(
            body = response.body,
            nowEpochMillis = nowEpochMillis,
            fallbackRefreshToken = refreshToken,
        )
    }

    override suspend fun getAuthenticatedUser(accessToken: String): AuthenticatedUser {
        val response = transport.get(
            config.baseUri.resolve("/api/v1/user").toString(),
            accessToken,
        ).requireSuccess()
        val dto: UserDto = parse(response.body)
        // A missing or blank login makes the whole response invalid, while a blank full_name only
        // becomes a null displayName.
        val login = dto.login?.takeIf { it.isNotBlank() }
            ?: throw ApiFailure.InvalidResponse()
        // This catches a zero or negative id, including the 0 that an absent id field leaves in
        // the Long.
        if (dto.id <= 0) throw ApiFailure.InvalidResponse()
        return AuthenticatedUser(
            id = dto.id,
            login = login,
            displayName = dto.fullName?.takeIf { it.isNotBlank() },
        )
    }

    private fun parseTokenResponse(
        body: String,
        nowEpochMillis: Long,
        fallbackRefreshToken: String?,
    ): TokenSet {
        val dto: TokenResponseDto = parse(body)
        // expires_in is given in seconds
        val expiresInSeconds = dto.expiresIn?.takeIf { it > 0 }
        // For example, now = 1_000_000 and expires_in = 3600 give 3_600_000 ms, so expiresAt =
        // 4_600_000.
        val expiresAt = expiresInSeconds?.let {
            nowEpochMillis.saturatingAdd(it.saturatingMilliseconds())
        }
        return TokenSet(
            accessToken = dto.accessToken?.takeIf { it.isNotBlank() }
                ?: throw ApiFailure.InvalidResponse(),
            refreshToken = dto.refreshToken?.takeIf { it.isNotBlank() } ?: fallbackRefreshToken,
            expiresAtEpochMillis = expiresAt,
        )
    }

    /**
     * Gson returns null for an empty body, so both null and JsonParseException map to the single
     * InvalidResponse failure.
     */
    private inline fun <reified T> parse(body: String): T = try {
        gson.fromJson(body, T::class.java) ?: throw ApiFailure.InvalidResponse()
    } catch (e: JsonParseException) {
        throw ApiFailure.InvalidResponse()
    }

    /**
     * This only guards against positive overflow, and that is enough because
     * saturatingMilliseconds gets only positive input here. For example, (Long.MAX_VALUE - 10)
     * plus 20 clamps to Long.MAX_VALUE.
     */
    private fun Long.saturatingAdd(value: Long): Long {
        if (value > 0 && this > Long.MAX_VALUE - value) return Long.MAX_VALUE
        return this + value
    }

    /**
     * Any seconds value above Long.MAX_VALUE / 1000 would overflow when multiplied, so it clamps
     * instead of wrapping negative.
     */
    private fun Long.saturatingMilliseconds(): Long = if (this > Long.MAX_VALUE / 1_000L) {
        Long.MAX_VALUE
    } else {
        this * 1_000L
    }

    /**
     * The fields are nullable because Gson can leave absent JSON fields null whatever their Kotlin
     * type.
     */
    private data class TokenResponseDto(
        @SerializedName("access_token") val accessToken: String?,
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("expires_in") val expiresIn: Long?,
    )

    private data class UserDto(
        val id: Long,
        val login: String?,
        @SerializedName("full_name") val fullName: String?,
    )
}
