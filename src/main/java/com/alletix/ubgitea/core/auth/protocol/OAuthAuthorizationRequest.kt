/*
 * Pairs the authorization URI with its transaction; toString hides both from logs.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.net.URI

class OAuthAuthorizationRequest(
    val uri: URI,
    val transaction: OAuthTransaction,
) {
    override fun toString(): String = "OAuthAuthorizationRequest(REDACTED)"
}
