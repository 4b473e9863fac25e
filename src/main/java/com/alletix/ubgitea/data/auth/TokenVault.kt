package com.alletix.ubgitea.data.auth

/**
 * All operations suspend, so callers must invoke them from a coroutine.
 */
interface TokenVault {

    suspend fun store(tokens: TokenSet)

    /** 저장된 토큰이 없으면 null 반환 */
    suspend fun read(): TokenSet?

    suspend fun clear()
}
