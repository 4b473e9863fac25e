package com.alletix.ubgitea.testing

import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A test transport standing in for the Gitea server: answers each request with the JSON given for
 * its path with query, else for its path alone, else 404; records the requested URLs.
 */
class FakeGitea : HttpTransport {
    private val routes = mutableMapOf<String, HttpResponse>()
    val requests = mutableListOf<String>()

    fun on(path: String, json: String, headers: Map<String, String> = emptyMap()) {
        routes[path] = HttpResponse(200, headers, json)
    }

    override suspend fun get(url: String, bearerToken: String) = answer(url)

    override suspend fun put(url: String, bearerToken: String) = answer(url)

    override suspend fun delete(url: String, bearerToken: String) = answer(url)

    override suspend fun postForm(url: String, fields: Map<String, String>) = answer(url)

    private fun answer(url: String): HttpResponse {
        synchronized(requests) { requests += url }
        val uri = URI(url)
        return routes["${uri.rawPath}?${uri.rawQuery}"] ?: routes[uri.rawPath] ?: HttpResponse(404, emptyMap(), "")
    }

    companion object {
        val token = BearerTokenProvider { "token" }
    }
}

/** Waits (5 s at most) for the first state that [predicate] accepts. */
fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { first(predicate) } }
