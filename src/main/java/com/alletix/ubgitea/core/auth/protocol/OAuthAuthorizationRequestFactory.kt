/*
 * Builds the authorization redirect URI for a new PKCE transaction and returns it together with
 * that transaction. Only the S256 challenge goes into the URI; the verifier stays in the
 * transaction. The caller must keep the transaction for validating the callback later.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.net.URI
import java.net.URLEncoder

class OAuthAuthorizationRequestFactory(
    private val config: OAuthClientConfig,
    private val pkceGenerator: PkceGenerator = PkceGenerator(),
) {
    fun create(nowEpochMillis: Long): OAuthAuthorizationRequest {
        val transaction = pkceGenerator.createTransaction(nowEpochMillis)
        val pairs = listOf(
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri.toASCIIString(),
            "response_type" to "code",
            "code_challenge" to PkceGenerator.challenge(transaction.verifier),
            "code_challenge_method" to "S256",
            "state" to transaction.state,
            "scope" to config.scopes.map(OAuthScope::wireValue).sorted().joinToString(" "),
        )
        val query = pairs.joinToString("&") { (name, value) -> "${name.queryEncode()}=${value.queryEncode()}" }
        return OAuthAuthorizationRequest(URI("${config.authorizationEndpoint}?$query"), transaction)
    }

    /**
     * URLEncoder does form encoding, where a space becomes '+'; replacing it gives %20. A literal
     * '+' is already %2B, so only spaces are affected.
     */
    private fun String.queryEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}
