package com.alletix.ubgitea.core.network

/**
 * One header value per name, as sent by the server; callers look names up case-insensitively.
 */
data class HttpResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: String,
)

/**
 * Returns this response for a 2xx status and throws the matching [ApiFailure] otherwise.
 */
fun HttpResponse.requireSuccess(): HttpResponse = when (statusCode) {
    in 200..299 -> this
    401 -> throw ApiFailure.AuthenticationExpired()
    403 -> throw ApiFailure.PermissionDenied()
    404 -> throw ApiFailure.NotFound()
    409 -> throw ApiFailure.Conflict()
    422 -> throw ApiFailure.Unprocessable()
    else -> throw ApiFailure.InvalidResponse()
}
