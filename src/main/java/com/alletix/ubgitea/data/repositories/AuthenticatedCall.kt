/*
 * Wraps a token-taking HTTP call as a suspend function that passes each response through
 * requireSuccess and rethrows any IOException as ApiFailure.Network.
 */
package com.alletix.ubgitea.data.repositories

import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.requireSuccess

import java.io.IOException

private class AuthenticatedCall(
    private val call: suspend (String) -> HttpResponse,
) : suspend (String) -> HttpResponse {
    override suspend fun invoke(token: String): HttpResponse = try {
        call(token).requireSuccess()
    } catch (exception: IOException) {
        throw ApiFailure.Network(exception)
    }
}
