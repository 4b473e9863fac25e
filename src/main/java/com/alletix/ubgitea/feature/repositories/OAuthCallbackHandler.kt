/*
 * Turns a raw OAuth redirect URI into either the authorization code paired with the stored
 * transaction's verifier, or a rejection carrying a reason string.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.core.auth.android.PendingAuthTransactionStore
import com.alletix.ubgitea.core.auth.protocol.OAuthCallbackResult
import com.alletix.ubgitea.core.auth.protocol.OAuthCallbackValidator
import java.net.URI
import java.net.URISyntaxException

class OAuthCallbackHandler(
    private val pendingStore: PendingAuthTransactionStore,
    private val validator: OAuthCallbackValidator,
    private val now: () -> Long,
) {
    suspend fun handle(rawUri: String): HandledOAuthCallback {
        // consume() runs before parsing, so it is called even when the URI later proves malformed.
        val transaction = pendingStore.consume() ?: return HandledOAuthCallback.Rejected("no_pending_transaction")
        val uri = try {
            URI(rawUri)
        } catch (exception: URISyntaxException) {
            return HandledOAuthCallback.Rejected("malformed_uri")
        }
        // The clock is read once; Denied and Invalid become reasons prefixed "denied:" or
        // "invalid:".
        return when (val result = validator.validate(uri, transaction, now())) {
            is OAuthCallbackResult.Success -> HandledOAuthCallback.Success(result.authorizationCode, transaction.verifier)
            is OAuthCallbackResult.Denied -> HandledOAuthCallback.Rejected("denied:${result.error}")
            is OAuthCallbackResult.Invalid -> HandledOAuthCallback.Rejected("invalid:${result.reason}")
        }
    }
}
