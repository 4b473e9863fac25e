/*
 * Fetches commit details and commit diffs from a Gitea-style REST API and turns them into domain
 * objects for the HistoryRepository interface. Each request builds a URL under the configured base
 * address, goes through callAuthenticated with a bearer token, and has any IOException rethrown as
 * ApiFailure.Network. Commit JSON is parsed with Gson into private nullable DTOs, then checked
 * field by field, and any missing or blank required field raises ApiFailure.InvalidResponse. The
 * diff text is capped by byte count first and then by line count.
 */
package com.alletix.ubgitea.data.history

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.core.network.requireSuccess
import com.alletix.ubgitea.data.repositories.BearerTokenProvider
import com.alletix.ubgitea.data.repositories.callAuthenticated
import com.alletix.ubgitea.domain.history.BoundedPatch
import com.alletix.ubgitea.domain.history.CommitDetail
import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.domain.history.FileChangeStatus
import com.alletix.ubgitea.domain.history.HistoryRepository
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.format.DateTimeParseException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class GiteaHistoryApi(
    private val config: OAuthClientConfig,
    private val transport: HttpTransport,
    private val tokenProvider: BearerTokenProvider,
    private val maxPatchBytes: Int = 200_000,
    private val maxPatchLines: Int = 4_000,
    private val gson: Gson = Gson(),
    private val reactiveAuthRetryEnabled: () -> Boolean = { false },
) : HistoryRepository {
    // Both limits must be at least 1, or construction fails with IllegalArgumentException.
    init {
        require(maxPatchBytes > 0) { "maxPatchBytes must be positive" }
        require(maxPatchLines > 0) { "maxPatchLines must be positive" }
    }

    override suspend fun getCommitDetail(
        repository: RepositoryCoordinates,
        sha: String,
    ): CommitDetail =
        get(repoUrl(repository, "git", "commits", sha.required()))
            .body
            .parseObject<CommitDto>()
            .mapCommitDetail()

    override suspend fun getCommitPatch(
        repository: RepositoryCoordinates,
        sha: String,
    ): BoundedPatch =
        get(repoUrl(repository, "git", "commits", "${sha.required()}.diff"))
            .body
            .bound()

    private fun String.bound(): BoundedPatch {
        val byteBounded =
            if (toByteArray().size > maxPatchBytes) {
                // Keeps the first maxPatchBytes bytes, e.g. a 250,000-byte body with the default
                // limit keeps 200,000; a character cut at the end is dropped.
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.IGNORE)
                    .decode(ByteBuffer.wrap(toByteArray(), 0, maxPatchBytes)).toString()
            } else {
                this
            }
        // Lines are counted after the byte cut, so a patch cut by bytes is counted only within the
        // bytes it keeps; a trailing newline adds one empty element.
        val lines = byteBounded.split("\n")
        val lineBounded =
            if (lines.size > maxPatchLines) {
                // For example, a 5,000-line patch keeps its first 4,000 lines, joined again with
                // "\n".
                lines.take(maxPatchLines).joinToString("\n")
            } else {
                byteBounded
            }
        return BoundedPatch(
            text = lineBounded,
            isTruncated = toByteArray().size > maxPatchBytes || lines.size > maxPatchLines,
        )
    }

    private suspend fun get(url: HttpUrl): HttpResponse =
        callAuthenticated(tokenProvider, reactiveAuthRetryEnabled) { accessToken ->
            try {
                // requireSuccess runs inside the try, so only I/O errors are mapped to Network
                // here; any other failure it throws passes through unchanged.
                transport.get(url.toString(), accessToken).requireSuccess()
            } catch (error: IOException) {
                throw ApiFailure.Network(error)
            }
        }

    private inline fun <reified T : Any> String.parseObject(): T =
        try {
            gson.fromJson(this, T::class.java)
        } catch (error: JsonParseException) {
            throw ApiFailure.InvalidResponse()
        } ?: throw ApiFailure.InvalidResponse()

    private fun repoUrl(
        repository: RepositoryCoordinates,
        vararg segments: String,
    ): HttpUrl =
        apiUrl("api", "v1", "repos", repository.owner, repository.name, *segments)

    // Each segment is added through addPathSegment, so characters such as "/" in an owner, name or
    // sha are encoded within that segment rather than splitting it.
    private fun apiUrl(vararg segments: String): HttpUrl =
        config.baseUri.toString().toHttpUrl().newBuilder()
            .apply { segments.forEach(::addPathSegment) }
            .build()

    private fun CommitDto.mapCommitDetail(): CommitDetail {
        val sha = sha.required()
        // The nested commit and its author must both be present; a null for either is an invalid
        // response.
        val commit = commit ?: throw ApiFailure.InvalidResponse()
        val author = commit.author ?: throw ApiFailure.InvalidResponse()
        val summary = CommitSummary(
            id = sha,
            shortId = sha.take(7),
            message = commit.message.required(),
            authorName = author.name.required(),
            authoredAtEpochMillis = author.date.required()
                .toEpochMillisOrInvalid(),
        )
        return CommitDetail(
            summary = summary,
            files = files.orEmpty().map { file ->
                FileChange(
                    path = file.filename.required(),
                    previousPath = file.previousFilename?.takeIf(String::isNotBlank),
                    status = file.status.toFileChangeStatus(),
                )
            },
        )
    }

    // Two server spellings map to each of MODIFIED and DELETED; null or any other value becomes
    // OTHER.
    private fun String?.toFileChangeStatus(): FileChangeStatus = when (this) {
        "added" -> FileChangeStatus.ADDED
        "modified", "changed" -> FileChangeStatus.MODIFIED
        "removed", "deleted" -> FileChangeStatus.DELETED
        "renamed" -> FileChangeStatus.RENAMED
        else -> FileChangeStatus.OTHER
    }

    // Expects an ISO-8601 instant such as "2020-01-01T00:00:00Z"; values with an offset instead of
    // "Z" may fail to parse and then become InvalidResponse.
    private fun String.toEpochMillisOrInvalid(): Long =
        try {
            Instant.parse(this).toEpochMilli()
        } catch (error: DateTimeParseException) {
            throw ApiFailure.InvalidResponse()
        }

    // Null, empty and whitespace-only values all fail; any other value is returned as it is.
    private fun String?.required(): String =
        takeIf { !it.isNullOrBlank() } ?: throw ApiFailure.InvalidResponse()

    private data class CommitDto(
        val sha: String?,
        val commit: CommitDataDto?,
        val files: List<CommitFileDto>?,
    )

    private data class CommitDataDto(
        val message: String?,
        val author: CommitAuthorDto?,
    )

    private data class CommitAuthorDto(
        val name: String?,
        val date: String?,
    )

    private data class CommitFileDto(
        val filename: String?,
        val status: String?,
        @SerializedName("previous_filename") val previousFilename: String?,
    )
}
