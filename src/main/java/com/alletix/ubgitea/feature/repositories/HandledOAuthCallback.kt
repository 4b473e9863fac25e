/*
 * Outcome of handling an OAuth callback: an authorization code with its verifier, or a rejection
 * reason.
 */
package com.alletix.ubgitea.feature.repositories

sealed interface HandledOAuthCallback {
    data class Success(val authorizationCode: String, val verifier: String) : HandledOAuthCallback

    data class Rejected(val reason: String) : HandledOAuthCallback
}
