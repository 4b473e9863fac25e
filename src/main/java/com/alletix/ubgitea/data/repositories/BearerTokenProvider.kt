package com.alletix.ubgitea.data.repositories

/**
 * 인증 헤더에 실을 현재 액세스 토큰을 제공한다.
 */
fun interface BearerTokenProvider {

    /**
     * 현재 액세스 토큰. 없으면 null을 반환한다.
     */
    suspend fun accessToken(): String?
}
