/*
 * Supplies the built-in client configuration. The object builds it eagerly, so any value breaking
 * an OAuthClientConfig rule throws on the first access to the object.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.net.URI

object UBGiteaOAuthDefaults {
    val config = OAuthClientConfig(
        baseUri = URI("https://gitea.example"),
        clientId = "YOUR_OAUTH_CLIENT_ID",
        redirectUri = URI("https://gitea.example/app/oauth/callback"),
        scopes = setOf(
            OAuthScope.READ_USER,
            OAuthScope.READ_REPOSITORY,
            OAuthScope.READ_ORGANIZATION,
            OAuthScope.READ_ISSUE,
            OAuthScope.READ_NOTIFICATION,
            OAuthScope.WRITE_USER,
            OAuthScope.WRITE_REPOSITORY,
        ),
    )
}
