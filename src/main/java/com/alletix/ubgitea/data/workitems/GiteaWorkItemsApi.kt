/*
 * Reads a repository's issues, pull requests, reviews and comments from a REST API under the
 * configured base URI, and turns the JSON into domain models. Each listing method checks its
 * paging arguments, builds a URL and sends an authenticated GET through get. It parses the body
 * with Gson into private DTOs whose fields are all nullable, then maps them into domain types.
 * Missing required fields, unknown issue or pull request states, bad timestamps and unparsable
 * JSON all become ApiFailure.InvalidResponse. Paging metadata comes from the response headers in
 * toPage.
 */
package com.alletix.ubgitea.data.workitems

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.core.network.requireSuccess
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.repositories.callAuthenticated
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.workitems.CommentSummary
import com.alletix.ubgitea.domain.workitems.IssueDetail
import com.alletix.ubgitea.domain.workitems.IssueState
import com.alletix.ubgitea.domain.workitems.IssueSummary
import com.alletix.ubgitea.domain.workitems.PullRequestDetail
import com.alletix.ubgitea.domain.workitems.PullRequestState
import com.alletix.ubgitea.domain.workitems.PullRequestSummary
import com.alletix.ubgitea.domain.workitems.ReviewState
import com.alletix.ubgitea.domain.workitems.ReviewSummary
import com.alletix.ubgitea.domain.workitems.WorkItemAuthor
import com.alletix.ubgitea.domain.workitems.WorkItemsRepository
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * The tokenProvider and reactiveAuthRetryEnabled are handed unchanged to callAuthenticated on
 * every request. The flag is read through a lambda, so callAuthenticated reads it on each call
 * rather than once at construction; it defaults to false.
 */
class GiteaWorkItemsApi(
    private val config: OAuthClientConfig,
    private val transport: HttpTransport,
    private val tokenProvider: BearerTokenProvider,
    private val gson: Gson = Gson(),
    private val reactiveAuthRetryEnabled: () -> Boolean = { false },
) : WorkItemsRepository {
    override suspend fun listIssues(repository: RepositoryCoordinates, page: Int, pageSize: Int): Page<IssueSummary> {
        validatePage(page, pageSize)
        val url = withPage(repoUrl(repository, "issues"), page, pageSize).newBuilder()
            .addQueryParameter("type", "issues")
            .build()
        val response = get(url)
        // The issues endpoint may still return pull requests; those carry a pull_request entry.
        // Paging follows the unfiltered count, so a full page with a pull request still has a next.
        val dtos = parseList<IssueDto>(response.body)
        // Example: pageSize 20, and the server returns 20 items of which 3 carry pull_request.
        // That gives 17 issues, but rawCount is 20, so without an X-HasMore header the page still
        // reports page + 1 as next.
        val issues = dtos.filter { it.pullRequest == null }.map { it.mapIssue() }
        return response.toPage(issues, page, pageSize, dtos.size)
    }

    // There is no paging here; the single object goes through mapIssueDetail, which throws
    // InvalidResponse when number, a non-blank title, created_at or updated_at is absent.
    override suspend fun getIssue(repository: RepositoryCoordinates, number: Long): IssueDetail {
        val response = get(repoUrl(repository, "issues", number.toString()))
        return parseObject<IssueDto>(response.body).mapIssueDetail()
    }

    // Issue comments and pull request comments share listComments and therefore the same
    // issues/{number}/comments endpoint.
    override suspend fun listIssueComments(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<CommentSummary> = listComments(repository, number, page, pageSize)

    override suspend fun listPullRequests(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<PullRequestSummary> {
        validatePage(page, pageSize)
        val url = withPage(repoUrl(repository, "pulls"), page, pageSize)
        val response = get(url)
        return response.toPage(parseList<PullRequestDto>(response.body).map { it.mapPullRequest() }, page, pageSize)
    }

    override suspend fun getPullRequest(repository: RepositoryCoordinates, number: Long): PullRequestDetail {
        val response = get(repoUrl(repository, "pulls", number.toString()))
        return parseObject<PullRequestDto>(response.body).mapPullRequestDetail()
    }

    override suspend fun listPullRequestReviews(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<ReviewSummary> {
        validatePage(page, pageSize)
        val url = withPage(repoUrl(repository, "pulls", number.toString(), "reviews"), page, pageSize)
        val response = get(url)
        return response.toPage(parseList<ReviewDto>(response.body).map { it.mapReview() }, page, pageSize)
    }

    override suspend fun listPullRequestComments(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<CommentSummary> = listComments(repository, number, page, pageSize)

    // Both comment listings resolve to issues/{number}/comments; the number is used as given,
    // whether it names an issue or a pull request.
    private suspend fun listComments(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<CommentSummary> {
        validatePage(page, pageSize)
        val url = withPage(repoUrl(repository, "issues", number.toString(), "comments"), page, pageSize)
        val response = get(url)
        return response.toPage(parseList<CommentDto>(response.body).map { it.mapComment() }, page, pageSize)
    }

    // requireSuccess runs inside the try, so an IOException raised while checking or reading the
    // response is also wrapped as ApiFailure.Network. Other exceptions pass through unchanged.
    private suspend fun get(url: HttpUrl): HttpResponse = callAuthenticated(tokenProvider, reactiveAuthRetryEnabled) { token ->
        try {
            transport.get(url.toString(), token).requireSuccess()
        } catch (exception: IOException) {
            throw ApiFailure.Network(exception)
        }
    }

    // Title must be non-blank, state must be exactly open or closed, and updated_at must parse; a
    // missing comment count becomes 0 rather than failing.
    private fun IssueDto.mapIssue() = IssueSummary(
        number = number ?: throw ApiFailure.InvalidResponse(),
        title = title.required(),
        state = state.toIssueState(),
        author = user.toAuthor(),
        updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
        commentCount = comments ?: 0,
    )

    // Labels without a name and assignees without a login are dropped rather than failing the
    // whole issue.
    private fun IssueDto.mapIssueDetail() = IssueDetail(
        number = number ?: throw ApiFailure.InvalidResponse(),
        title = title.required(),
        state = state.toIssueState(),
        author = user.toAuthor(),
        body = body.orEmpty(),
        labels = labels.orEmpty().mapNotNull { it.name },
        assignees = assignees.orEmpty().mapNotNull { it.login },
        createdAtEpochMillis = createdAt.required().toEpochMillisOrInvalid(),
        updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
    )

    // State comes from the whole DTO, not just the state string, because the merged flag takes
    // precedence.
    private fun PullRequestDto.mapPullRequest() = PullRequestSummary(
        number = number ?: throw ApiFailure.InvalidResponse(),
        title = title.required(),
        state = toPullRequestState(),
        author = user.toAuthor(),
        updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
        commentCount = comments ?: 0,
    )

    // Both branch refs are required, so a missing base or head object fails the mapping; an absent
    // mergeable value is reported as not mergeable.
    private fun PullRequestDto.mapPullRequestDetail() = PullRequestDetail(
        number = number ?: throw ApiFailure.InvalidResponse(),
        title = title.required(),
        state = toPullRequestState(),
        author = user.toAuthor(),
        body = body.orEmpty(),
        baseRef = base?.ref.required(),
        headRef = head?.ref.required(),
        isMergeable = mergeable ?: false,
        createdAtEpochMillis = createdAt.required().toEpochMillisOrInvalid(),
        updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
    )

    // Unlike issues and pull requests, an absent or unknown review state falls back to OTHER. A
    // missing submitted_at stays null, but a present, malformed one still throws.
    private fun ReviewDto.mapReview() = ReviewSummary(
        id = id ?: throw ApiFailure.InvalidResponse(),
        author = user.toAuthor(),
        state = state?.toReviewState() ?: ReviewState.OTHER,
        body = body.orEmpty(),
        submittedAtEpochMillis = submittedAt?.toEpochMillisOrInvalid(),
    )

    private fun CommentDto.mapComment() = CommentSummary(
        id = id ?: throw ApiFailure.InvalidResponse(),
        author = user.toAuthor(),
        body = body.orEmpty(),
        createdAtEpochMillis = createdAt.required().toEpochMillisOrInvalid(),
        updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
    )

    // A missing user or a blank login gives Unavailable. A blank full name is treated as absent,
    // so login "a" with full_name "" yields Known("a", null).
    private fun UserDto?.toAuthor(): WorkItemAuthor {
        val dto = this ?: return WorkItemAuthor.Unavailable
        val login = dto.login?.takeIf(String::isNotBlank) ?: return WorkItemAuthor.Unavailable
        val displayName = dto.fullName?.takeIf(String::isNotBlank)
        return WorkItemAuthor.Known(login = login, displayName = displayName)
    }

    // Matching is exact and case-sensitive; "Open" or a null state throws InvalidResponse.
    private fun String?.toIssueState(): IssueState = when (this) {
        "open" -> IssueState.OPEN
        "closed" -> IssueState.CLOSED
        else -> throw ApiFailure.InvalidResponse()
    }

    // merged is checked first, so a pull request with state closed and merged true maps to MERGED,
    // as does merged true with no state at all.
    private fun PullRequestDto.toPullRequestState(): PullRequestState = when {
        merged == true -> PullRequestState.MERGED
        state == "closed" -> PullRequestState.CLOSED
        state == "open" -> PullRequestState.OPEN
        else -> throw ApiFailure.InvalidResponse()
    }

    // The input is upper-cased first, so "approved" maps to APPROVED; unrecognised values map to
    // OTHER and never throw.
    private fun String.toReviewState(): ReviewState = when (uppercase()) {
        "APPROVED" -> ReviewState.APPROVED
        "REQUEST_CHANGES" -> ReviewState.REQUEST_CHANGES
        "COMMENT" -> ReviewState.COMMENT
        "PENDING" -> ReviewState.PENDING
        "REQUEST_REVIEW" -> ReviewState.REQUEST_REVIEW
        else -> ReviewState.OTHER
    }

    // Any string that Instant.parse rejects becomes InvalidResponse instead of leaking a
    // DateTimeParseException.
    private fun String.toEpochMillisOrInvalid(): Long = try {
        Instant.parse(this).toEpochMilli()
    } catch (_: DateTimeParseException) {
        throw ApiFailure.InvalidResponse()
    }

    // The function is reified so that the TypeToken captures the real element type; otherwise Gson
    // would not know the list's element class. Gson returns null for an empty body or a JSON null,
    // and that case is also treated as invalid.
    private inline fun <reified T> parseList(body: String): List<T> = try {
        val type = object : TypeToken<List<T>>() {}.type
        gson.fromJson<List<T>>(body, type) ?: throw ApiFailure.InvalidResponse()
    } catch (_: JsonParseException) {
        throw ApiFailure.InvalidResponse()
    }

    private inline fun <reified T> parseObject(body: String): T = try {
        gson.fromJson(body, T::class.java) ?: throw ApiFailure.InvalidResponse()
    } catch (_: JsonParseException) {
        throw ApiFailure.InvalidResponse()
    }

    // addPathSegment encodes each segment, so an owner or name containing "/" stays a single
    // segment instead of adding path levels. Segments are appended after any path already in the
    // base URI.
    private fun apiUrl(vararg segments: String): HttpUrl = config.baseUri.toString().toHttpUrl().newBuilder()
        .apply { segments.forEach(::addPathSegment) }
        .build()

    private fun repoUrl(repository: RepositoryCoordinates, vararg tail: String): HttpUrl =
        apiUrl("api", "v1", "repos", repository.owner, repository.name, *tail)

    private fun withPage(url: HttpUrl, page: Int, pageSize: Int): HttpUrl = url.newBuilder()
        .addQueryParameter("page", page.toString())
        .addQueryParameter("limit", pageSize.toString())
        .build()

    // rawCount lets listIssues judge fullness by the unfiltered count. A present X-HasMore whose
    // value is anything but "true" means no next page, even when the page is full. A non-numeric
    // X-Total-Count yields a null total.
    private fun <T> HttpResponse.toPage(items: List<T>, page: Int, pageSize: Int, rawCount: Int = items.size): Page<T> {
        // Without an X-HasMore header, a full page is taken to mean more items may follow.
        val hasMore = headers.entries.firstOrNull { it.key.equals("X-HasMore", ignoreCase = true) }
            ?.value
            ?.equals("true", ignoreCase = true)
            ?: (rawCount == pageSize)
        val total = headers.entries.firstOrNull { it.key.equals("X-Total-Count", ignoreCase = true) }
            ?.value
            ?.toIntOrNull()
        return Page.of(items, nextPage = if (hasMore) page.safeNextPage() else null, totalCount = total)
    }

    // Blank strings count as missing, so a title of "  " fails the same way as an absent one.
    private fun String?.required(): String = takeUnless { it.isNullOrBlank() } ?: throw ApiFailure.InvalidResponse()

    // These checks throw IllegalArgumentException before any request, not ApiFailure. Page size
    // must be from 1 through 100.
    private fun validatePage(page: Int, pageSize: Int) {
        require(page > 0) { "Page must be positive" }
        require(pageSize in 1..100) { "Page size must be between 1 and 100" }
    }

    // This stops page + 1 from overflowing into a negative page number when the server claims more
    // after page Int.MAX_VALUE.
    private fun Int.safeNextPage(): Int {
        if (this == Int.MAX_VALUE) throw ApiFailure.InvalidResponse()
        return this + 1
    }

    // Every field is nullable because Gson leaves absent JSON fields null; the mappers above
    // decide which ones are required.
    private data class IssueDto(val number: Long?, val title: String?, val state: String?, val user: UserDto?, val body: String?, val labels: List<LabelDto>?, val assignees: List<UserDto>?, val comments: Int?, @SerializedName("created_at") val createdAt: String?, @SerializedName("updated_at") val updatedAt: String?, @SerializedName("pull_request") val pullRequest: PullRequestMetaDto?)
    // listIssues only tests whether this object is present; its merged value is never read.
    private data class PullRequestMetaDto(val merged: Boolean?)
    private data class PullRequestDto(val number: Long?, val title: String?, val state: String?, val merged: Boolean?, val mergeable: Boolean?, val user: UserDto?, val body: String?, val comments: Int?, val base: BranchInfoDto?, val head: BranchInfoDto?, @SerializedName("created_at") val createdAt: String?, @SerializedName("updated_at") val updatedAt: String?)
    private data class BranchInfoDto(val ref: String?)
    private data class ReviewDto(val id: Long?, val user: UserDto?, val state: String?, val body: String?, @SerializedName("submitted_at") val submittedAt: String?)
    private data class CommentDto(val id: Long?, val user: UserDto?, val body: String?, @SerializedName("created_at") val createdAt: String?, @SerializedName("updated_at") val updatedAt: String?)
    private data class LabelDto(val name: String?)
    private data class UserDto(val login: String?, @SerializedName("full_name") val fullName: String?)
}
