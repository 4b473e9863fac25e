/*
 * Creates PKCE transactions from fresh random bytes and derives the code challenge for a verifier.
 * Both random values in a transaction are encoded the same way, and challenge accepts such a
 * verifier.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class PkceGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    /**
     * Verifier and state come from separate draws, so one cannot be derived from the other.
     */
    fun createTransaction(nowEpochMillis: Long): OAuthTransaction = OAuthTransaction(
        verifier = randomBase64Url(byteLength = BYTE_LENGTH),
        state = randomBase64Url(byteLength = BYTE_LENGTH),
        createdAtEpochMillis = nowEpochMillis,
    )

    private fun randomBase64Url(byteLength: Int): String {
        val bytes = ByteArray(byteLength)
        secureRandom.nextBytes(bytes)
        return BASE64_URL_ENCODER.encodeToString(bytes)
    }

    companion object {
        /**
         * 32 bytes encode to 43 unpadded base64url characters, the minimum that VERIFIER_PATTERN
         * accepts.
         */
        private const val BYTE_LENGTH = 32

        private val BASE64_URL_ENCODER = Base64.getUrlEncoder().withoutPadding()
        private val VERIFIER_PATTERN = "[A-Za-z0-9._~-]{43,128}".toRegex()

        fun challenge(verifier: String): String {
            require(VERIFIER_PATTERN.matches(verifier)) { "PKCE verifier is invalid" }
            // SHA-256 gives 32 bytes, so the challenge is also 43 characters; this is the S256
            // transform.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return BASE64_URL_ENCODER.encodeToString(digest)
        }
    }
}
