/*
 * Reasons a callback is rejected, each reported by the validator at the first check that fails.
 */
package com.alletix.ubgitea.core.auth.protocol

enum class InvalidCallbackReason {
    UNEXPECTED_REDIRECT,
    MALFORMED_QUERY,
    MISSING_STATE,
    DUPLICATE_STATE,
    MISMATCHED_STATE,
    EXPIRED_TRANSACTION,
    FUTURE_TRANSACTION,
    DUPLICATE_ERROR,
    AMBIGUOUS_RESPONSE,
    MISSING_CODE,
    DUPLICATE_CODE,
}
