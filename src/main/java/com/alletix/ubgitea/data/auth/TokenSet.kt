package com.alletix.ubgitea.data.auth

/**
 * OAuth 액세스 토큰과 만료 정보를 함께 보관한다.
 *
 * [toString]은 REDACTED를 반환해 토큰이 사고로 로그·콘솔에 섞이지 않게 한다.
 */
data class TokenSet(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtEpochMillis: Long?
) {
    init {
        // Construction fails on a blank token, so every instance carries one.
        require(accessToken.isNotBlank()) { "Access token cannot be blank" }
    }

    override fun toString(): String = "TokenSet(REDACTED)"
}
