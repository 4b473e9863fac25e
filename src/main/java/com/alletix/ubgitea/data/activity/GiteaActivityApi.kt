/*
 * Fetches Gitea activity feeds for a user, an organization or a repository and turns them into
 * pages of domain activity items. Each public method builds its endpoint URL through the shared
 * GiteaApiSupport and hands it to listFeed. listFeed validates paging, adds an optional date
 * filter, sends the GET request, parses the JSON array and maps each entry. Entries with a hidden
 * operation type or unusable repository data are dropped, and the unfiltered entry count is passed
 * to toPage separately. Push, issue and pull request entries get extra fields decoded from the
 * free-form content string.
 */
package com.alletix.ubgitea.data.activity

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
import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.domain.activity.ActivityCommit
import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.activity.ActivityKind
import com.alletix.ubgitea.domain.activity.ActivityRepository
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import java.lang.reflect.Type
import java.time.LocalDate
import kotlin.math.max
import okhttp3.HttpUrl

/**
 * HTTP, token handling and JSON parsing are all delegated to the support object. The reactive auth
 * retry flag defaults to off and is forwarded as a function rather than a fixed value.
 */
class GiteaActivityApi(
    config: OAuthClientConfig,
    transport: HttpTransport,
    tokenProvider: BearerTokenProvider,
    gson: Gson = Gson(),
    reactiveAuthRetryEnabled: () -> Boolean = { false },
) : ActivityRepository {
    // The support object also owns the Gson instance, and parsePush reuses it so push content is
    // decoded with the same configuration as the feed list.
    private val support = GiteaApiSupport(
        config = config,
        transport = transport,
        tokenProvider = tokenProvider,
        reactiveAuthRetryEnabled = reactiveAuthRetryEnabled,
        gson = gson,
    )

    override suspend fun listUserFeed(
        login: String,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem> {
        // A blank login fails with IllegalArgumentException before any request is made; the
        // organization feed below applies the same rule.
        require(login.isNotBlank()) { "Login cannot be blank" }
        return listFeed(support.apiUrl("users", login, "activities", "feeds"), date, page, pageSize)
    }

    override suspend fun listOrganizationFeed(
        organization: String,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem> {
        require(organization.isNotBlank()) { "Organization cannot be blank" }
        return listFeed(
            url = support.apiUrl("orgs", organization, "activities", "feeds"),
            date = date,
            page = page,
            pageSize = pageSize,
        )
    }

    override suspend fun listRepositoryFeed(
        repository: RepositoryCoordinates,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem> {
        // No blank check is done here; the coordinates are used exactly as given.
        return listFeed(
            url = support.apiUrl("repos", repository.owner, repository.name, "activities", "feeds"),
            date = date,
            page = page,
            pageSize = pageSize,
        )
    }

    private suspend fun listFeed(
        url: HttpUrl.Builder,
        date: LocalDate?,
        page: Int,
        pageSize: Int,
    ): Page<ActivityItem> = with(support) {
        // Paging is validated before the builder is changed, so invalid input never adds a date
        // parameter to the caller's builder.
        validatePage(page, pageSize)
        // LocalDate.toString yields the ISO year-month-day form; when date is null the feed is not
        // filtered by day.
        date?.let { url.addQueryParameter("date", it.toString()) }
        val request = url.withPage(page, pageSize).build()
        val response = get(request)
        val dtos = parseList<ActivityDto>(response.body, ACTIVITY_LIST_TYPE)
        // Items can be fewer than rawItemCount: 20 raw entries that include 3 star_repo events
        // give 17 items with a rawItemCount of 20.
        response.toPage(
            items = dtos.mapNotNull { it.toDomain() },
            requestedPage = page,
            requestedPageSize = pageSize,
            rawItemCount = dtos.size,
        )
    }

    private fun ActivityKind.hasSubject(): Boolean =
        category == ActivityCategory.PULL_REQUEST || category == ActivityCategory.ISSUE

    private fun ActivityDto.toDomain(): ActivityItem? {
        // A null result here drops only this entry, but a missing id below throws InvalidResponse
        // and fails the whole page.
        val kind = opType.toActivityKind() ?: return null
        val repository = repo?.toCoordinatesOrNull() ?: return null
        val contentText = content.orEmpty()
        // Content is parsed only for the kinds that use it; other kinds keep null commit and
        // subject data.
        val push = if (kind == ActivityKind.PUSH) parsePush(contentText) else null
        val subject = if (kind.hasSubject()) parseSubject(contentText) else null
        return ActivityItem(
            id = id ?: throw ApiFailure.InvalidResponse(),
            kind = kind,
            actorLogin = requiredText(actUser?.login),
            actorDisplayName = actUser?.fullName?.takeIf(String::isNotBlank),
            repository = repository,
            refName = refName?.removeRefPrefix()?.takeIf(String::isNotBlank),
            subjectNumber = subject?.first,
            subjectText = subject?.second,
            commits = push?.commits.orEmpty(),
            commitCount = push?.count ?: 0,
            createdAtEpochMillis = requiredText(created).toEpochMillisOrInvalid(),
        )
    }

    private class Push(
        val commits: List<ActivityCommit>,
        val count: Int,
    )

    // Malformed JSON yields null, and the caller then falls back to an empty commit list and a
    // count of 0.
    private fun parsePush(content: String): Push? {
        val parsed = try {
            support.gson.fromJson(content, PushContentDto::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return null

        val commits = parsed.commits.orEmpty().mapNotNull { commit ->
            val sha = commit.sha1?.takeIf(String::isNotBlank)?.take(SHORT_ID_LENGTH) ?: return@mapNotNull null
            // Only the first line of the message is kept, so "Fix bug\n\nDetails" becomes "Fix
            // bug".
            val message = commit.message.orEmpty()
                .lineSequence()
                .firstOrNull()
                .orEmpty()
                .trim()
            ActivityCommit(shortId = sha, message = message)
        }
        return Push(
            commits = commits,
            count = max(parsed.len ?: 0, commits.size),
        )
    }

    // Content has the form "<id>|<title>"; without a leading id the whole text is the title.
    private fun parseSubject(content: String): Pair<Long?, String?> {
        val separator = content.indexOf('|')
        // This covers both a missing pipe (-1) and a leading pipe (0), so "|Title" keeps the pipe
        // in its title and gets no id.
        if (separator <= 0) return null to content.trim().takeIf(String::isNotEmpty)
        val idText = content.substring(0, separator).trim()
        val titleText = content.substring(separator + 1).trim()
        // A non-numeric id still keeps the title: "abc|Fix" gives (null, "Fix"), while "42|Fix
        // login" gives (42, "Fix login").
        return idText.toLongOrNull() to titleText.takeIf(String::isNotEmpty)
    }

    private fun RepoDto.toCoordinatesOrNull(): RepositoryCoordinates? {
        val ownerLogin = owner?.login?.takeIf(String::isNotBlank) ?: return null
        val repositoryName = name?.takeIf(String::isNotBlank) ?: return null
        // If RepositoryCoordinates rejects the names with IllegalArgumentException, the entry is
        // skipped instead of failing the page.
        return try {
            RepositoryCoordinates.of(ownerLogin, repositoryName)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // "refs/heads/main" becomes "main" and "refs/tags/v1" becomes "v1"; any other ref is left
    // unchanged.
    private fun String.removeRefPrefix(): String =
        removePrefix("refs/heads/").removePrefix("refs/tags/")

    // Star, watch and mirror-sync events map to null and are dropped from the feed, while unknown
    // or null types fall to OTHER.
    private fun String?.toActivityKind(): ActivityKind? = when (this) {
        "create_repo" -> ActivityKind.REPOSITORY_CREATED
        "commit_repo" -> ActivityKind.PUSH
        "create_issue" -> ActivityKind.ISSUE_OPENED
        "comment_issue" -> ActivityKind.ISSUE_COMMENTED
        "close_issue" -> ActivityKind.ISSUE_CLOSED
        "reopen_issue" -> ActivityKind.ISSUE_REOPENED
        "create_pull_request" -> ActivityKind.PULL_REQUEST_OPENED
        "pull_request_ready_for_review" -> ActivityKind.PULL_REQUEST_OPENED
        "comment_pull" -> ActivityKind.PULL_REQUEST_COMMENTED
        "pull_review_dismissed" -> ActivityKind.PULL_REQUEST_COMMENTED
        "approve_pull_request" -> ActivityKind.PULL_REQUEST_APPROVED
        "reject_pull_request" -> ActivityKind.PULL_REQUEST_CHANGES_REQUESTED
        "merge_pull_request" -> ActivityKind.PULL_REQUEST_MERGED
        "auto_merge_pull_request" -> ActivityKind.PULL_REQUEST_MERGED
        "close_pull_request" -> ActivityKind.PULL_REQUEST_CLOSED
        "reopen_pull_request" -> ActivityKind.PULL_REQUEST_REOPENED
        "delete_branch" -> ActivityKind.BRANCH_DELETED
        "push_tag" -> ActivityKind.TAG_PUSHED
        "delete_tag" -> ActivityKind.TAG_DELETED
        "publish_release" -> ActivityKind.RELEASE_PUBLISHED
        "star_repo", "watch_repo", "mirror_sync_push", "mirror_sync_create", "mirror_sync_delete" -> null
        else -> ActivityKind.OTHER
    }

    private data class ActivityDto(
        val id: Long?,
        @SerializedName("op_type") val opType: String?,
        @SerializedName("act_user") val actUser: UserDto?,
        val repo: RepoDto?,
        @SerializedName("ref_name") val refName: String?,
        val content: String?,
        val created: String?,
    )

    private data class UserDto(
        val login: String?,
        @SerializedName("full_name") val fullName: String?,
    )

    private data class RepoDto(
        val name: String?,
        val owner: UserDto?,
    )

    // Push content uses capitalized keys, unlike the snake_case keys of the feed entries.
    private data class PushContentDto(
        @SerializedName("Commits") val commits: List<PushCommitDto>?,
        @SerializedName("Len") val len: Int?,
    )

    private data class PushCommitDto(
        @SerializedName("Sha1") val sha1: String?,
        @SerializedName("Message") val message: String?,
    )

    private companion object {
        const val SHORT_ID_LENGTH = 7

        /**
         * The TypeToken keeps the generic element type, so Gson builds ActivityDto objects rather
         * than untyped maps.
         */
        val ACTIVITY_LIST_TYPE: Type = object : TypeToken<List<ActivityDto>>() {}.type
    }
}
