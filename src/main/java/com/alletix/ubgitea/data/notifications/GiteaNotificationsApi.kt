/*
 * Requests go through GiteaApiSupport, which builds the URLs, sends them with the bearer token and
 * parses the bodies; each thread DTO is then mapped to a NotificationSummary. A missing thread id,
 * or an unread count that is absent or negative, ends in ApiFailure.InvalidResponse.
 */
package com.alletix.ubgitea.data.notifications

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.data.GiteaApiSupport
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.requiredText
import com.alletix.ubgitea.data.toEpochMillisOrInvalid
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.notifications.NotificationSubjectState
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import com.alletix.ubgitea.domain.notifications.NotificationSummary
import com.alletix.ubgitea.domain.notifications.NotificationsRepository
import java.lang.reflect.Type

/**
 * The signed-in user's notification threads: GET /notifications, paged, either unread only or all,
 * and the unread count from GET /notifications/new.
 */
class GiteaNotificationsApi(
    config: OAuthClientConfig,
    transport: HttpTransport,
    tokenProvider: BearerTokenProvider,
    gson: Gson = Gson(),
    isReactiveRetryEnabled: () -> Boolean = { false },
) : NotificationsRepository {
    // All requests share this support object and its Gson instance, which countUnread also uses
    // directly.
    private val support = GiteaApiSupport(config, transport, tokenProvider, isReactiveRetryEnabled, gson)

    override suspend fun listNotifications(
        page: Int,
        pageSize: Int,
        unreadOnly: Boolean,
    ): Page<NotificationSummary> = with(support) {
        validatePage(page, pageSize)
        val url = apiUrl("notifications")
        // Without either parameter the server lists unread and pinned threads.
        if (unreadOnly) url.addQueryParameter("status-types", "unread") else url.addQueryParameter("all", "true")
        val response = get(url.withPage(page, pageSize).build())
        val threads = parseList<ThreadDto>(response.body, THREAD_LIST_TYPE)
        // Threads are mapped in server order; one thread whose mapping throws fails the whole
        // page.
        response.toPage(threads.map { it.toDomain() }, requestedPage = page, requestedPageSize = pageSize)
    }

    override suspend fun countUnread(): Int {
        val response = support.get(support.apiUrl("notifications", "new").build())
        // Examples: a body of {"new": 3} gives 3; a body that is not JSON throws and becomes null
        // here; an object without "new" gives a null count.
        val dto = try {
            support.gson.fromJson(response.body, NewCountDto::class.java)
        } catch (_: JsonParseException) {
            null
        }
        // Null and negative counts are both rejected, so callers only ever see a count of zero or
        // more.
        return dto?.count?.takeIf { it >= 0 } ?: throw ApiFailure.InvalidResponse()
    }

    private fun ThreadDto.toDomain(): NotificationSummary {
        // Subject types are matched exactly, case included; any other or missing type becomes
        // OTHER.
        val type = when (subject?.type) {
            "Issue" -> NotificationSubjectType.ISSUE
            "Pull" -> NotificationSubjectType.PULL_REQUEST
            "Commit" -> NotificationSubjectType.COMMIT
            "Repository" -> NotificationSubjectType.REPOSITORY
            else -> NotificationSubjectType.OTHER
        }
        // Issue and pull-request subjects end their API URL with the number, as in
        // ".../repos/owner/name/issues/7".
        val number = if (type == NotificationSubjectType.ISSUE || type == NotificationSubjectType.PULL_REQUEST) {
            // A last segment that is not a number, or a missing URL, gives a null number instead
            // of failing.
            subject?.url?.substringAfterLast('/')?.toLongOrNull()
        } else {
            null
        }
        // Only the id is checked by a direct throw here; a missing unread flag counts as read, and
        // an unknown state becomes UNKNOWN.
        return NotificationSummary(
            id = id ?: throw ApiFailure.InvalidResponse(),
            repositoryOwner = requiredText(repository?.owner?.login),
            repositoryName = requiredText(repository?.name),
            title = requiredText(subject?.title),
            subjectType = type,
            subjectState = when (subject?.state) {
                "open" -> NotificationSubjectState.OPEN
                "closed" -> NotificationSubjectState.CLOSED
                "merged" -> NotificationSubjectState.MERGED
                else -> NotificationSubjectState.UNKNOWN
            },
            subjectNumber = number,
            isUnread = unread ?: false,
            updatedAtEpochMillis = requiredText(updatedAt).toEpochMillisOrInvalid(),
        )
    }

    // Every field is nullable because Gson fills objects reflectively and leaves absent JSON
    // fields null whatever the Kotlin type says.
    private data class ThreadDto(
        val id: Long?,
        val repository: RepositoryDto?,
        val subject: SubjectDto?,
        val unread: Boolean?,
        @SerializedName("updated_at") val updatedAt: String?,
    )

    private data class RepositoryDto(val name: String?, val owner: OwnerDto?)

    private data class OwnerDto(val login: String?)

    private data class SubjectDto(val title: String?, val url: String?, val type: String?, val state: String?)

    // Maps the JSON field "new" of the unread-count response.
    private data class NewCountDto(@SerializedName("new") val count: Int?)

    private companion object {
        /**
         * TypeToken keeps the List<ThreadDto> element type that erasure would drop, so Gson builds
         * ThreadDto objects and not maps.
         */
        val THREAD_LIST_TYPE: Type = object : TypeToken<List<ThreadDto>>() {}.type
    }
}
