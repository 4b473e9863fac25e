/*
 * Checks an OAuth redirect callback against its stored transaction and classifies it as Success,
 * Denied or Invalid. validate runs fixed checks in order and returns at the first failure:
 * redirect target, query syntax, state, transaction age, then error versus code. parseQuery and
 * strictFormDecode turn the query into a name-to-values map, so repeated parameters stay visible
 * as lists longer than one. The caller supplies the current time.
 */
package com.alletix.ubgitea.core.auth.protocol

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class OAuthCallbackValidator(
    private val config: OAuthClientConfig,
    private val transactionLifetimeMillis: Long = 10 * 60 * 1_000L,
    private val allowedClockSkewMillis: Long = 30_000L,
) {
    init {
        require(transactionLifetimeMillis > 0L) { "Transaction lifetime must be positive" }
        // These bounds keep the saturating helpers free of overflow, since they assume a
        // non-negative operand.
        require(allowedClockSkewMillis >= 0L) { "Clock skew cannot be negative" }
    }

    fun validate(callbackUri: URI, transaction: OAuthTransaction, nowEpochMillis: Long): OAuthCallbackResult {
        if (!matchesRedirect(callbackUri, config.redirectUri)) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.UNEXPECTED_REDIRECT)
        }
        val parameters = parseQuery(callbackUri.rawQuery)
            ?: return OAuthCallbackResult.Invalid(InvalidCallbackReason.MALFORMED_QUERY)

        // State is checked before time, error or code, so a denial carrying the wrong state is
        // Invalid, not Denied.
        val states = parameters["state"] ?: emptyList()
        if (states.size > 1) return OAuthCallbackResult.Invalid(InvalidCallbackReason.DUPLICATE_STATE)
        if (states.isEmpty() || states.single().isEmpty()) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.MISSING_STATE)
        }
        // MessageDigest.isEqual takes the same time wherever the bytes first differ.
        if (!constantTimeEquals(states.single(), transaction.state)) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.MISMATCHED_STATE)
        }

        // With the defaults, now=1000 accepts createdAt up to 31000, and 31001 is
        // FUTURE_TRANSACTION.
        val nowWithSkew = nowEpochMillis.saturatingAdd(allowedClockSkewMillis)
        if (transaction.createdAtEpochMillis > nowWithSkew) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.FUTURE_TRANSACTION)
        }
        // With the default lifetime, now=700000 gives earliest=100000, so createdAt 99999 is
        // expired and 100000 passes.
        val earliest = nowEpochMillis.saturatingSubtract(transactionLifetimeMillis)
        if (transaction.createdAtEpochMillis < earliest) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.EXPIRED_TRANSACTION)
        }

        val errors = parameters["error"] ?: emptyList()
        if (errors.size > 1) return OAuthCallbackResult.Invalid(InvalidCallbackReason.DUPLICATE_ERROR)
        val codes = parameters["code"] ?: emptyList()
        // containsKey means even an empty error next to a code is ambiguous.
        if (parameters.containsKey("error") && parameters.containsKey("code")) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.AMBIGUOUS_RESPONSE)
        }
        if ((parameters["error_description"]?.size ?: 0) > 1 || (parameters["error_uri"]?.size ?: 0) > 1) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.MALFORMED_QUERY)
        }
        // A blank error falls through to the code checks instead of counting as a denial.
        if (errors.size == 1 && errors.single().isNotBlank()) {
            return OAuthCallbackResult.Denied(errors.single(), parameters["error_description"]?.singleOrNull())
        }
        if (codes.size > 1) return OAuthCallbackResult.Invalid(InvalidCallbackReason.DUPLICATE_CODE)
        if (codes.isEmpty() || codes.single().isBlank()) {
            return OAuthCallbackResult.Invalid(InvalidCallbackReason.MISSING_CODE)
        }
        return OAuthCallbackResult.Success(codes.single())
    }

    /**
     * Scheme and host match case-insensitively and the raw path exactly. The query is not
     * compared, and user info or a fragment is refused.
     */
    private fun matchesRedirect(actual: URI, expected: URI): Boolean = actual.scheme.equals(expected.scheme, ignoreCase = true) &&
        actual.host.equals(expected.host, ignoreCase = true) &&
        effectivePort(actual) == effectivePort(expected) &&
        actual.rawPath == expected.rawPath &&
        actual.userInfo == null &&
        actual.fragment == null

    // A URI without an explicit port is treated as using the HTTPS default.
    private fun effectivePort(uri: URI): Int {
        if (uri.port != -1) return uri.port
        return 443
    }

    private fun parseQuery(rawQuery: String?): Map<String, List<String>>? {
        // A missing or empty query yields an empty map, which validate then reports as
        // MISSING_STATE.
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        return try {
            val map = linkedMapOf<String, MutableList<String>>()
            // Duplicate names collect in arrival order; an item without '=' gets the value "".
            // Decoding errors become null, which validate reports as MALFORMED_QUERY.
            rawQuery.split('&').forEach { pair ->
                require(pair.isNotEmpty()) { "Empty query item" }
                val separator = pair.indexOf('=')
                val rawName = if (separator >= 0) pair.substring(0, separator) else pair
                val rawValue = if (separator >= 0) pair.substring(separator + 1) else ""
                val name = strictFormDecode(rawName)
                val value = strictFormDecode(rawValue)
                map.getOrPut(name) { mutableListOf() }.add(value)
            }
            map
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: CharacterCodingException) {
            null
        }
    }

    // Decodes form-encoded text, rejecting bad percent escapes and invalid UTF-8.
    private fun strictFormDecode(value: String): String {
        val bytes = ByteArrayOutputStream(value.length)
        val pending = StringBuilder()
        // Literal characters are buffered and encoded as UTF-8 before an escaped byte is written,
        // so bytes keep their input order.
        fun flushPending() {
            if (pending.isEmpty()) return
            val encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(pending))
            while (encoded.hasRemaining()) bytes.write(encoded.get().toInt())
            pending.clear()
        }
        var index = 0
        while (index < value.length) {
            when (value[index]) {
                '+' -> {
                    flushPending()
                    bytes.write(' '.code)
                    index++
                }
                '%' -> {
                    flushPending()
                    // "%2" at the end fails here because two hex digits must follow.
                    require(index + 2 < value.length) { "Incomplete percent encoding" }
                    val high = value[index + 1].digitToIntOrNull(16)
                    val low = value[index + 2].digitToIntOrNull(16)
                    require(high != null && low != null) { "Invalid percent encoding" }
                    // For "%41", high=4 and low=1 give 4 shl 4 or 1 = 65.
                    bytes.write((high shl 4) or low)
                    index += 3
                }
                else -> pending.append(value[index]).let { index++ }
            }
        }
        flushPending()
        // Escaped bytes that form invalid UTF-8, such as "%FF", throw CharacterCodingException
        // here.
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
            .toString()
    }

    private fun constantTimeEquals(first: String, second: String): Boolean = MessageDigest.isEqual(
        first.toByteArray(StandardCharsets.UTF_8),
        second.toByteArray(StandardCharsets.UTF_8),
    )

    /**
     * If value=30000, any receiver above Long.MAX_VALUE minus 30000 returns Long.MAX_VALUE.
     */
    private fun Long.saturatingAdd(value: Long): Long = if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value

    /**
     * A receiver below Long.MIN_VALUE plus value clamps to Long.MIN_VALUE instead of wrapping.
     */
    private fun Long.saturatingSubtract(value: Long): Long = if (this < Long.MIN_VALUE + value) Long.MIN_VALUE else this - value
}
