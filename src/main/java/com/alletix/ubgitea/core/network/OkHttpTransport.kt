/*
 * Carries out HttpTransport over OkHttp: every method builds a request, and execute runs it on the
 * IO dispatcher and copies status, headers and body into an HttpResponse, so non-2xx statuses come
 * back as values and only I/O errors throw.
 */
package com.alletix.ubgitea.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One client for every transport, so all calls share its connection pool. */
private val sharedClient: OkHttpClient by lazy { OkHttpClient() }

class OkHttpTransport(
    private val client: OkHttpClient = sharedClient,
) : HttpTransport {
    override suspend fun get(url: String, bearerToken: String): HttpResponse =
        execute(authorized(url, bearerToken).get())

    /**
     * OkHttp requires a body for PUT, so an empty one is sent.
     */
    override suspend fun put(url: String, bearerToken: String): HttpResponse =
        execute(authorized(url, bearerToken).put(ByteArray(0).toRequestBody()))

    override suspend fun delete(url: String, bearerToken: String): HttpResponse =
        execute(authorized(url, bearerToken).delete())

    override suspend fun postForm(url: String, fields: Map<String, String>): HttpResponse {
        val form = FormBody.Builder()
        fields.forEach { (name, value) -> form.add(name, value) }
        // Form posts skip authorized, so no Authorization header is added.
        return execute(Request.Builder().url(url).header("Accept", "application/json").post(form.build()))
    }

    private fun authorized(url: String, bearerToken: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $bearerToken")
            .header("Accept", "application/json")

    private suspend fun execute(request: Request.Builder): HttpResponse = withContext(Dispatchers.IO) {
        // use closes the response even if reading the body throws; associate keeps the last value
        // when a header name repeats.
        client.newCall(request.build()).execute().use { response ->
            HttpResponse(
                statusCode = response.code,
                headers = response.headers.associate { (name, value) -> name to value },
                body = response.body?.string().orEmpty(),
            )
        }
    }
}
