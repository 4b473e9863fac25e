/*
 * Builds Gitea API v1 URLs, runs authenticated GET requests, decodes JSON list bodies and wraps
 * the results as pages. A caller builds a URL with apiUrl and withPage, fetches it with get,
 * decodes the body with parseList, then calls toPage, which reads the paging headers. validatePage
 * checks page inputs before any request is made.
 */
package com.alletix.ubgitea.data

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.core.network.requireSuccess
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.repositories.callAuthenticated
import com.alletix.ubgitea.domain.model.Page
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException
import java.lang.reflect.Type

internal class GiteaApiSupport(
    private val config: OAuthClientConfig,
    private val transport: HttpTransport,
    private val tokenProvider: BearerTokenProvider,
    private val reactiveAuthRetryEnabled: () -> Boolean,
    val gson: Gson,
) {
    fun apiUrl(vararg segments: String): HttpUrl.Builder {
        // Each segment is added with addPathSegment, which goes after any path already in baseUri
        // and percent-encodes the segment, so a slash inside one segment does not split it.
        val builder = config.baseUri.toString().toHttpUrl().newBuilder()
            .addPathSegment("api")
            .addPathSegment("v1")
        segments.forEach(builder::addPathSegment)
        return builder
    }

    fun HttpUrl.Builder.withPage(page: Int, pageSize: Int): HttpUrl.Builder =
        addQueryParameter("page", page.toString()).addQueryParameter("limit", pageSize.toString())

    /**
     * callAuthenticated supplies the bearer token. An IOException from the transport becomes
     * ApiFailure.Network, and only responses that requireSuccess lets through are returned.
     */
    suspend fun get(url: HttpUrl): HttpResponse = callAuthenticated(tokenProvider, reactiveAuthRetryEnabled) { token ->
        try {
            transport.get(url.toString(), token).requireSuccess()
        } catch (exception: IOException) {
            throw ApiFailure.Network(exception)
        }
    }

    fun <T> parseList(body: String, type: Type): List<T> =
        try {
            // A JSON body of null gives an empty list; malformed JSON becomes InvalidResponse.
            gson.fromJson<List<T>>(body, type) ?: emptyList()
        } catch (_: JsonParseException) {
            throw ApiFailure.InvalidResponse()
        }

    fun <T> HttpResponse.toPage(
        items: List<T>,
        requestedPage: Int,
        requestedPageSize: Int,
        rawItemCount: Int = items.size,
    ): Page<T> {
        // This is null when the header is absent; any value other than "true" counts as false.
        val hasMoreHeader = header("X-HasMore")?.equals("true", ignoreCase = true)
        // Without the header, a full page is taken to mean more pages may follow.
        val hasMore = hasMoreHeader ?: (rawItemCount == requestedPageSize)
        // For example, page 3 with size 20, 20 raw items and no header gives nextPage 4, while 15
        // items give null. rawItemCount lets callers that filtered items judge fullness by the
        // unfiltered count.
        val nextPage = if (hasMore) {
            // This stops requestedPage + 1 from overflowing.
            if (requestedPage == Int.MAX_VALUE) throw ApiFailure.InvalidResponse()
            requestedPage + 1
        } else {
            null
        }
        return Page.of(items = items, nextPage = nextPage, totalCount = totalCount())
    }

    /**
     * Non-numeric or negative values give null.
     */
    fun HttpResponse.totalCount(): Int? = header("X-Total-Count")
        ?.toIntOrNull()
        ?.takeIf { it >= 0 }

    /**
     * Lookup ignores case, and the first matching entry wins.
     */
    private fun HttpResponse.header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    fun validatePage(page: Int, pageSize: Int) {
        require(page > 0) { "Page must be positive" }
        require(pageSize in 1..100) { "Page size must be between 1 and 100" }
    }
}
