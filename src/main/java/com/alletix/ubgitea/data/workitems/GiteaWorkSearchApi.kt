/*
 * Runs a cross-repository issue and pull request search as one GET on repos/issues/search, with
 * every request, URL helper and parse step going through a shared GiteaApiSupport. The search
 * method checks paging, builds the filtered URL, fetches, parses the body with Gson into HitDto
 * rows and maps each to a WorkItemHit inside a Page. The count method sends the same filters with
 * a page size of 1 and reads only the total from the response.
 */
package com.alletix.ubgitea.data.workitems

import com.google.gson.Gson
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
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.workitems.WorkItemAuthor
import com.alletix.ubgitea.domain.workitems.WorkItemHit
import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.domain.workitems.WorkSearchQuery
import com.alletix.ubgitea.domain.workitems.WorkSearchRepository
import com.alletix.ubgitea.domain.workitems.WorkStateFilter
import com.alletix.ubgitea.domain.workitems.WorkTypeFilter
import okhttp3.HttpUrl

/**
 * 저장소 횡단 작업 항목 탐색. GET /repos/issues/search 1회 호출로 행 데이터(작성자·제목·번호·갱신시각·
 * 댓글 수·저장소)와 총 건수를 받는다.
 *
 * 이슈/PR 은 동일 엔드포인트의 `type` 으로 구별된다(풀 리퀘스트는 `pull_request` 객체가 존재).
 */
class GiteaWorkSearchApi(
    config: OAuthClientConfig,
    transport: HttpTransport,
    tokenProvider: BearerTokenProvider,
    gson: Gson = Gson(),
    reactiveAuthRetryEnabled: () -> Boolean = { false },
) : WorkSearchRepository {

    private val support = GiteaApiSupport(config, transport, tokenProvider, reactiveAuthRetryEnabled, gson)

    override suspend fun search(query: WorkSearchQuery, page: Int, pageSize: Int): Page<WorkItemHit> {
        support.validatePage(page, pageSize)
        // The with block is needed because withPage resolves as an extension declared inside
        // GiteaApiSupport.
        val url = with(support) { searchUrl(query).withPage(page, pageSize) }.build()
        val response = support.get(url)
        val hits: List<HitDto> = support.parseList(response.body, HIT_LIST_TYPE)
        // 부분 응답 금지: 필수 필드가 깨진 항목은 숨기지 않고 전체 조회를 거절한다.
        return with(support) { response.toPage(hits.map { it.toHit() }, requestedPage = page, requestedPageSize = pageSize) }
    }

    override suspend fun count(query: WorkSearchQuery): Int {
        // Page 1 with size 1 keeps the body as small as possible. The body is never parsed, and a
        // missing total becomes InvalidResponse.
        val url = with(support) { searchUrl(query).withPage(page = 1, pageSize = 1) }.build()
        val response = support.get(url)
        return with(support) { response.totalCount() } ?: throw ApiFailure.InvalidResponse()
    }

    private fun searchUrl(query: WorkSearchQuery): HttpUrl.Builder {
        val url = support.apiUrl("repos", "issues", "search")
        // Any filter other than OPEN is sent as "closed".
        url.addQueryParameter("state", if (query.state == WorkStateFilter.OPEN) "open" else "closed")
        when (query.type) {
            // ALL adds no type parameter, so both issues and pulls come back.
            WorkTypeFilter.ALL -> Unit
            WorkTypeFilter.ISSUES -> url.addQueryParameter("type", "issues")
            WorkTypeFilter.PULL_REQUESTS -> url.addQueryParameter("type", "pulls")
        }
        when (query.scope) {
            // EVERYONE adds no scope parameter, so results are not limited to the current user.
            WorkScope.EVERYONE -> Unit
            WorkScope.REVIEW_REQUESTED -> url.addQueryParameter("review_requested", "true")
            WorkScope.ASSIGNED_TO_ME -> url.addQueryParameter("assigned", "true")
            WorkScope.CREATED_BY_ME -> url.addQueryParameter("created", "true")
        }
        // A null or blank owner is left out, so "  " adds no owner filter.
        query.owner?.takeIf { it.isNotBlank() }?.let { url.addQueryParameter("owner", it) }
        return url
    }

    private fun HitDto.toHit(): WorkItemHit {
        val repositoryDto = repository
        val owner = repositoryDto?.owner
        val repo = repositoryDto?.name
        // An IllegalArgumentException raised while building the coordinates is turned into
        // InvalidResponse, so callers only see ApiFailure.
        val coordinates = try {
            RepositoryCoordinates.of(requiredText(owner), requiredText(repo))
        } catch (error: IllegalArgumentException) {
            throw ApiFailure.InvalidResponse()
        }
        // A blank login counts as missing, which yields WorkItemAuthor.Unavailable.
        val login = user?.login?.takeIf { it.isNotBlank() }
        val itemNumber = number ?: throw ApiFailure.InvalidResponse()
        // The state must be exactly "open" or "closed", or the whole page is rejected. A hit is a
        // pull request when the pull_request object is present. isMerged is true only when merged
        // is literally true, and null comments become 0.
        return WorkItemHit(
            repository = coordinates,
            number = itemNumber,
            title = requiredText(title),
            isPullRequest = pullRequest != null,
            isOpen = when (state) {
                "open" -> true
                "closed" -> false
                else -> throw ApiFailure.InvalidResponse()
            },
            isMerged = pullRequest?.merged == true,
            author = if (login == null) {
                WorkItemAuthor.Unavailable
            } else {
                // A blank full name becomes a null displayName.
                WorkItemAuthor.Known(login = login, displayName = user?.fullName?.takeIf { it.isNotBlank() })
            },
            updatedAtEpochMillis = requiredText(updatedAt).toEpochMillisOrInvalid(),
            commentCount = comments ?: 0,
        )
    }

    // Every field is nullable because Gson leaves absent keys null, and toHit decides which
    // absences are fatal.
    private data class HitDto(
        val number: Long?,
        val title: String?,
        val state: String?,
        val user: UserDto?,
        val comments: Int?,
        val repository: RepositoryMetaDto?,
        @SerializedName("updated_at") val updatedAt: String?,
        @SerializedName("pull_request") val pullRequest: PullRequestMetaDto?,
    )

    private data class UserDto(
        val login: String?,
        @SerializedName("full_name") val fullName: String?,
    )

    private data class RepositoryMetaDto(val name: String?, val owner: String?)

    private data class PullRequestMetaDto(val merged: Boolean?)

    companion object {
        /**
         * The TypeToken keeps the generic List<HitDto> type at runtime, so Gson builds HitDto
         * objects rather than maps.
         */
        private val HIT_LIST_TYPE = object : TypeToken<List<HitDto>>() {}.type
    }
}
