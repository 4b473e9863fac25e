/*
 * Checks that requireSuccess returns a successful response unchanged and throws the matching
 * ApiFailure for each error status.
 */
package com.alletix.ubgitea.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RequireSuccessTest {
    @Test
    fun mapsEachHttpOutcomeOntoItsFailure() {
        val ok = HttpResponse(204, emptyMap(), "")
        // assertSame: the very same response object comes back for 204.
        assertSame(ok, ok.requireSuccess())
        val expected = mapOf(
            401 to ApiFailure.AuthenticationExpired::class,
            403 to ApiFailure.PermissionDenied::class,
            404 to ApiFailure.NotFound::class,
            409 to ApiFailure.Conflict::class,
            422 to ApiFailure.Unprocessable::class,
            500 to ApiFailure.InvalidResponse::class,
        )
        expected.forEach { (status, failure) ->
            val thrown = runCatching { HttpResponse(status, emptyMap(), "").requireSuccess() }.exceptionOrNull()
            // A missing exception yields null and fails with the status in its message.
            assertEquals("HTTP $status", failure, thrown?.let { it::class })
        }
    }
}
