/*
 * Helpers that turn missing text or unparseable timestamps in API data into
 * ApiFailure.InvalidResponse.
 */
@file:JvmName("GiteaApiSupportKt")

package com.alletix.ubgitea.data

import com.alletix.ubgitea.core.network.ApiFailure
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

internal fun requiredText(value: String?): String =
    if (value.isNullOrBlank()) throw ApiFailure.InvalidResponse() else value

/**
 * OffsetDateTime.parse requires an offset, so a timestamp without a zone also fails here.
 */
internal fun String.toEpochMillisOrInvalid(): Long = try {
    OffsetDateTime.parse(this).toInstant().toEpochMilli()
} catch (_: DateTimeParseException) {
    throw ApiFailure.InvalidResponse()
}
