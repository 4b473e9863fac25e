package com.alletix.ubgitea.core.network

/**
 * Sends one request and returns the response whatever its status; I/O failures throw
 * IOException. The bearer token goes into the Authorization header.
 */
interface HttpTransport {
    suspend fun get(url: String, bearerToken: String): HttpResponse

    suspend fun put(url: String, bearerToken: String): HttpResponse

    suspend fun delete(url: String, bearerToken: String): HttpResponse

    /** Posts the fields form-encoded, without a bearer token. */
    suspend fun postForm(url: String, fields: Map<String, String>): HttpResponse
}
