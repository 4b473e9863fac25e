/*
 * Holds an OAuth client's settings and checks every one of them in the constructor, so any
 * instance that exists has already passed all the rules. The authorization endpoint is then
 * derived from the checked base origin.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.net.URI

data class OAuthClientConfig(
    val baseUri: URI,
    val clientId: String,
    val redirectUri: URI,
    val scopes: Set<OAuthScope>,
) {
    init {
        // require throws IllegalArgumentException with its message, so construction stops at the
        // first broken rule.
        require(baseUri.isSecureOrigin()) { "OAuth base URI must be an HTTPS origin" }
        require(clientId.isNotBlank()) { "OAuth client ID cannot be blank" }
        require(redirectUri.isSecureRedirect()) { "OAuth redirect URI must be HTTPS without query or fragment" }
        require(scopes.isNotEmpty()) { "At least one OAuth scope is required" }
        // WRITE_ORGANIZATION is the one scope this rejects, so a set holding it fails even
        // alongside read scopes.
        require(scopes.all { it.isReadOnly || it == OAuthScope.WRITE_USER || it == OAuthScope.WRITE_REPOSITORY }) { "Only read-only OAuth scopes (plus the narrow write:user/write:repository exception for starring) are allowed" }
    }

    /**
     * The leading slash makes the path absolute, replacing any base path; isSecureOrigin limits
     * that path to empty or "/".
     */
    val authorizationEndpoint: URI
        get() = baseUri.resolve("/login/oauth/authorize")

    private fun URI.isSecureOrigin(): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host.isNullOrBlank().not() &&
            userInfo == null &&
            (path.isNullOrEmpty() || path == "/") &&
            query == null &&
            fragment == null

    /**
     * Unlike isSecureOrigin, this accepts any path, such as a callback path under the host.
     */
    private fun URI.isSecureRedirect(): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host.isNullOrBlank().not() &&
            userInfo == null &&
            query == null &&
            fragment == null
}
