@file:JvmName("GiteaApiSupportKt")

package com.alletix.ubgitea.data

import com.alletix.ubgitea.core.network.ApiFailure
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Null, empty or whitespace-only text fails as InvalidResponse.
 */
internal fun String?.requiredText(): String =
    if (isNullOrBlank()) throw ApiFailure.InvalidResponse() else this

/**
 * The text must carry an offset or Z; a bare local time fails.
 */
internal fun String.toEpochMillisOrInvalid(): Long = try {
    OffsetDateTime.parse(this).toInstant().toEpochMilli()
} catch (_: DateTimeParseException) {
    throw ApiFailure.InvalidResponse()
}
