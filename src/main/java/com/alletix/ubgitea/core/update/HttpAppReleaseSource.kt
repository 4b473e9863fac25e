/*
 * Fetches the latest release over HTTP on the IO dispatcher and parses the body into an
 * AppRelease. Non-success responses and I/O errors both return null, which callers treat as a
 * failed check.
 */
package com.alletix.ubgitea.core.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class HttpAppReleaseSource(
    private val url: String = AppUpdateLocations.LATEST_VERSION,
    private val client: OkHttpClient = updateClient,
) : AppReleaseSource {
    override suspend fun latest(): AppRelease? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        try {
            // The use block closes the response on every exit, including the early null return.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                parseAppRelease(response.body!!.string())
            }
        } catch (error: IOException) {
            null
        }
    }
}
