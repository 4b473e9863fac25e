/*
 * Outcomes of callback validation: Success holds the code, Denied the provider's error, and
 * Invalid a rejection reason. Success and Denied hide their values in toString.
 */
package com.alletix.ubgitea.core.auth.protocol

sealed interface OAuthCallbackResult {
    class Success(val authorizationCode: String) : OAuthCallbackResult {
        override fun toString(): String = "OAuthCallbackResult.Success(REDACTED)"
    }

    class Denied(val error: String, val description: String?) : OAuthCallbackResult {
        override fun toString(): String = "OAuthCallbackResult.Denied(REDACTED)"
    }

    data class Invalid(val reason: InvalidCallbackReason) : OAuthCallbackResult
}
