/*
 * Carries one login attempt's PKCE verifier, state and creation time.
 */
package com.alletix.ubgitea.core.auth.protocol

class OAuthTransaction(
    val verifier: String,
    val state: String,
    val createdAtEpochMillis: Long,
) {
    /**
     * Keeps the verifier and state out of logs and string output.
     */
    override fun toString(): String = "OAuthTransaction(REDACTED)"
}
