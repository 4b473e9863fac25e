/*
 * Checks that the notifications client asks for an unread page over HTTPS with a bearer token and
 * maps the JSON threads into a page of summaries. A certificate made for localhost backs a
 * MockWebServer, and the OkHttp client trusts only that certificate, so the request runs over real
 * TLS. One queued response carries two threads and an X-Total-Count header of 3. The test then
 * checks both the recorded request and the parsed page.
 */
package com.alletix.ubgitea.data.notifications

import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.auth.protocol.OAuthScope
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.domain.notifications.NotificationSubjectState
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class GiteaNotificationsApiTest {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        // The false turns off proxy tunnelling. The server starts during construction, so its port
        // is known when the test builds the client config.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start()
    }

    /**
     * Shuts the server down after each test so that its port and threads are released.
     */
    @After
    fun stop() = server.shutdown()

    @Test
    fun listsUnreadThreadsIntoAPageWithItsNextPage() = runBlocking {
        // The template has two %d slots: the thread id and the pull number at the end of the
        // subject URL. The subject numbers asserted below come from that second slot.
        val thread = """{"id":%d,"unread":true,"updated_at":"2024-05-01T10:00:00Z",
            "repository":{"name":"app","owner":{"login":"team"}},
            "subject":{"title":"Fix it","type":"Pull","state":"merged",
            "url":"https://localhost/api/v1/repos/team/app/pulls/%d"}}"""
        server.enqueue(
            MockResponse().setHeader("X-Total-Count", "3")
                .setBody("[${thread.format(1, 7)},${thread.format(2, 8)}]"),
        )
        // The client trusts only the held certificate, so the handshake succeeds only against this
        // server.
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        val api = GiteaNotificationsApi(
            config = OAuthClientConfig(
                baseUri = URI("https://localhost:${server.port}"),
                clientId = "client",
                redirectUri = URI("https://localhost/callback"),
                scopes = setOf(OAuthScope.READ_NOTIFICATION),
            ),
            transport = OkHttpTransport(client),
            tokenProvider = BearerTokenProvider { "token" },
        )

        val page = api.listNotifications(page = 1, pageSize = 2, unreadOnly = true)

        val request = server.takeRequest()
        // unreadOnly becomes status-types=unread, and page and pageSize become page and limit.
        assertEquals("/api/v1/notifications?status-types=unread&page=1&limit=2", request.path)
        assertEquals("Bearer token", request.getHeader("Authorization"))
        // A total of 3 is more than the 2 items on page 1, and the page reports page 2 as next.
        assertEquals(2, page.nextPage)
        assertEquals(3, page.totalCount)
        assertEquals(listOf(7L, 8L), page.items.map { it.subjectNumber })
        val first = page.items.first()
        assertEquals(listOf("team", "app", "Fix it"), listOf(first.repositoryOwner, first.repositoryName, first.title))
        // The subject type "Pull" and state "merged" map to PULL_REQUEST and MERGED.
        assertEquals(NotificationSubjectType.PULL_REQUEST, first.subjectType)
        assertEquals(NotificationSubjectState.MERGED, first.subjectState)
        // This is the updated_at instant in epoch milliseconds, UTC.
        assertEquals(1714557600000L, first.updatedAtEpochMillis)
    }
}
