package com.alletix.ubgitea.core.network

import java.io.IOException

/**
 * Failures of a Gitea call. Not an IOException, so a transport's IOException can be wrapped as
 * [Network] without catching the HTTP outcomes that [requireSuccess] raises.
 */
sealed class ApiFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** 401, or no usable access token. */
    class AuthenticationExpired : ApiFailure("Authentication expired")

    /** 403 */
    class PermissionDenied : ApiFailure("Permission denied")

    /** 404 */
    class NotFound : ApiFailure("Not found")

    /** 409 */
    class Conflict : ApiFailure("Conflict")

    /** 422 */
    class Unprocessable : ApiFailure("Unprocessable")

    /** Any other unsuccessful status, or a body that cannot be read as expected. */
    class InvalidResponse : ApiFailure("Invalid response")

    class Network(cause: IOException) : ApiFailure("Network failure", cause)
}
