/*
 * Helpers for the code browser: an image-file check by extension, and a mapping from thrown
 * failures to the browser's error categories.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

/**
 * Takes the text after the last dot, or empty if there is no dot, then lowercases it, so
 * "Logo.PNG" matches and "Makefile" does not.
 */
internal fun String.hasImageExtension(): Boolean =
    IMAGE_EXTENSIONS.contains(substringAfterLast('.', "").lowercase())

/**
 * A plain IOException counts as OFFLINE, the same as a network failure; any throwable not matched
 * above becomes SERVER.
 */
fun Throwable.toCodeBrowserError(): CodeBrowserError = when (this) {
    is ApiFailure.AuthenticationExpired -> CodeBrowserError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> CodeBrowserError.PERMISSION_DENIED
    is ApiFailure.NotFound -> CodeBrowserError.NOT_FOUND
    is ApiFailure.Network, is IOException -> CodeBrowserError.OFFLINE
    else -> CodeBrowserError.SERVER
}
