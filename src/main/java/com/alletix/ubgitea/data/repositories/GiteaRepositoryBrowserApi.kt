/*
 * Reads repositories, organizations, branches, tags, directory listings, files and commits from a
 * Gitea server's api/v1 REST endpoints, stars or unstars repositories, and turns the JSON replies
 * into domain models. Every request passes through get, put or delete into callAuthenticated,
 * which supplies a bearer token and may retry once with a refreshed one. Paged lists send page and
 * limit, and toPage works out the next page. Directory listing shares a map of git tree SHAs: root
 * listings seed it and each tree listing adds its subdirectories, so later listings use the git
 * trees API, while unknown paths fall back to the contents API.
 */
package com.alletix.ubgitea.data.repositories

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.alletix.ubgitea.core.auth.protocol.OAuthClientConfig
import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.core.network.HttpResponse
import com.alletix.ubgitea.core.network.HttpTransport
import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.model.SourceContent
import com.alletix.ubgitea.domain.model.SourceFile
import com.alletix.ubgitea.domain.model.TagSummary
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.model.TreeEntryType
import com.alletix.ubgitea.domain.organizations.OrganizationSummary
import com.alletix.ubgitea.domain.organizations.OrganizationsRepository
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser
import com.alletix.ubgitea.domain.repository.RepositoryFavorites
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Implements three domain interfaces over one transport and token provider.
 * reactiveAuthRetryEnabled is a function that is read each time an authentication failure is
 * caught, so refresh-and-retry can be switched on or off while the instance lives.
 */
class GiteaRepositoryBrowserApi(
    private val config: OAuthClientConfig,
    private val transport: HttpTransport,
    private val tokenProvider: BearerTokenProvider,
    private val gson: Gson = Gson(),
    private val reactiveAuthRetryEnabled: () -> Boolean = { false },
) : GiteaRepositoryBrowser, RepositoryFavorites, OrganizationsRepository {
    // Tree SHA per repository, ref and directory path, shared by every listTree call on this
    // instance, and a ConcurrentHashMap so concurrent listings can read and write it. Entries are
    // removed only when a page-1 root listing finds a new HEAD SHA for that repository and ref.
    private val treeIds = ConcurrentHashMap<TreeKey, String>()

    // Lists the authenticated user's repositories, most recently updated first. validatePage
    // throws IllegalArgumentException before any request, for example for page 0 or pageSize 101.
    override suspend fun listRepositories(page: Int, pageSize: Int): Page<RepositorySummary> {
        validatePage(page, pageSize)
        val url =
            apiUrl("api", "v1", "user", "repos")
                .withPage(page, pageSize)
                .newBuilder()
                .addQueryParameter("sort", "updated")
                .addQueryParameter("order", "desc")
                .build()
        val response = get(url)
        // A full page with no X-HasMore header, such as 20 items for pageSize 20, yields nextPage
        // page + 1. Any item that lacks an owner login, a name or a parseable updated_at fails the
        // whole page.
        return response.toPage(parseList<RepositoryDto>(response.body).map { it.toSummary() }, page, pageSize)
    }

    // Uses the same paging and mapping as listRepositories but sends no sort parameters, so items
    // keep the server's order.
    override suspend fun listStarred(page: Int, pageSize: Int): Page<RepositorySummary> {
        validatePage(page, pageSize)
        val url = apiUrl("api", "v1", "user", "starred").withPage(page, pageSize)
        val response = get(url)
        return response.toPage(parseList<RepositoryDto>(response.body).map { it.toSummary() }, page, pageSize)
    }

    // Sends a PUT to user/starred/owner/name. The response body is ignored, so only exceptions
    // from the request reach the caller.
    override suspend fun star(repository: RepositoryCoordinates) {
        put(repository.starUrl())
    }

    override suspend fun unstar(repository: RepositoryCoordinates) {
        delete(repository.starUrl())
    }

    // The organization name is required, and a blank or absent full name becomes a null
    // displayName.
    override suspend fun listOrganizations(page: Int, pageSize: Int): Page<OrganizationSummary> {
        validatePage(page, pageSize)
        val url = apiUrl("api", "v1", "user", "orgs").withPage(page, pageSize)
        val response = get(url)
        return response.toPage(
            parseList<OrganizationDto>(response.body).map { organization ->
                OrganizationSummary(
                    name = organization.name.required(),
                    displayName = organization.fullName?.takeIf(String::isNotBlank),
                )
            },
            page,
            pageSize,
        )
    }

    // The organization name is added as one encoded path segment, so a '/' inside it cannot add
    // path levels.
    override suspend fun listOrganizationRepositories(
        organization: String,
        page: Int,
        pageSize: Int,
    ): Page<RepositorySummary> {
        validatePage(page, pageSize)
        val url =
            apiUrl("api", "v1", "orgs", organization, "repos")
                .withPage(page, pageSize)
                .newBuilder()
                .addQueryParameter("sort", "updated")
                .addQueryParameter("order", "desc")
                .build()
        val response = get(url)
        return response.toPage(
            parseList<RepositoryDto>(response.body).map { it.toSummary() },
            page,
            pageSize,
        )
    }

    override suspend fun listBranches(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<BranchSummary> {
        validatePage(page, pageSize)
        val response = get(repoUrl(repository, "branches").withPage(page, pageSize))
        return response.toPage(
            parseList<BranchDto>(response.body).map { branch ->
                val commit = branch.commit
                // A branch without a commit ID fails with InvalidResponse, while a missing or
                // unparseable commit timestamp only leaves commitAtEpochMillis null.
                BranchSummary(
                    name = RepositoryRef.of(branch.name.required()),
                    commitId = commit?.id.required(),
                    isProtected = branch.isProtected,
                    commitAtEpochMillis = commit?.timestamp.toEpochMillisOrNull(),
                )
            },
            page,
            pageSize,
        )
    }

    override suspend fun listTags(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<TagSummary> {
        validatePage(page, pageSize)
        val response = get(repoUrl(repository, "tags").withPage(page, pageSize))
        // A tag takes its commit ID from commit.sha and falls back to the tag's own id only when
        // the commit or its sha is null. A blank sha is not replaced, so required() fails on it.
        return response.toPage(
            parseList<TagDto>(response.body).map { tag ->
                TagSummary(
                    name = RepositoryRef.of(tag.name.required()),
                    commitId = (tag.commit?.sha ?: tag.id).required(),
                    commitAtEpochMillis = tag.commit?.created.toEpochMillisOrNull(),
                )
            },
            page,
            pageSize,
        )
    }

    // Uses the git trees API when a tree SHA is known for the path, and the contents API
    // otherwise. For the root, page 1 always fetches the ref's latest commit SHA and uses it as
    // the tree ID, while later pages reuse the cached root SHA. A subdirectory's SHA is known only
    // after its parent has been listed through the trees API on this instance.
    override suspend fun listTree(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
        page: Int,
        pageSize: Int,
    ): Page<TreeEntry> {
        validatePage(page, pageSize)
        val treeId =
            if (path.isRoot) {
                val rootKey = TreeKey(repository, ref, RepositoryPath.root)
                // Later pages do no HEAD lookup. Page 2 of a root that was never listed on page 1,
                // or was listed through contents, therefore goes to the contents fallback.
                if (page > 1) {
                    treeIds[rootKey]
                } else {
                    headCommitOf(repository, ref)?.also { treeId ->
                        // A branch HEAD change invalidates every cached ID tied to the previous tree.
                        if (treeIds[rootKey] != treeId) {
                            // Removing through the keys view deletes the map entries themselves,
                            // including the old root. The new root SHA is stored afterwards, so it
                            // survives the sweep. When headCommitOf returns null, the cache is
                            // left as it was.
                            treeIds.keys.removeAll { it.repository == repository && it.ref == ref }
                            treeIds[rootKey] = treeId
                        }
                    }
                }
            } else {
                // For example, listing src/app before src has been listed through the trees API
                // finds no key and uses the contents API.
                treeIds[TreeKey(repository, ref, path)]
            }
        if (treeId == null) return listTreeFromContents(repository, ref, path, page, pageSize)
        // The trees endpoint is paged with per_page instead of the limit parameter used by the
        // other list calls.
        val response =
            get(
                repoUrl(repository, "git", "trees", treeId)
                    .newBuilder()
                    .addQueryParameter("page", page.toString())
                    .addQueryParameter("per_page", pageSize.toString())
                    .build(),
            )
        val tree = parseObject<GitTreeDto>(response.body)
        val entries =
            tree.tree
                .orEmpty()
                .map { gitEntry ->
                    gitEntry.toTreeEntry(path).also { entry ->
                        // Remember subdirectory tree IDs so their listings can use the git trees API.
                        if (entry.type == TreeEntryType.DIRECTORY) {
                            // The child's key uses the path built in toTreeEntry, such as src/app,
                            // so a later listTree for src/app finds this SHA.
                            treeIds[TreeKey(repository, ref, entry.path)] = gitEntry.sha.required()
                        }
                    }
                }
        // Only a truncated tree gets a next page; for example, a truncated page 3 gives 4. A
        // negative total_count becomes null.
        val nextPage = if (tree.truncated == true) page.safeNextPage() else null
        return Page.of(entries, nextPage, tree.totalCount?.takeIf { it >= 0 })
    }

    // Asks for a single commit of the ref with stats, file lists and verification turned off, and
    // returns its SHA. It returns null when the list is empty or the SHA is blank, and also for
    // any ApiFailure other than the two rethrown below.
    private suspend fun headCommitOf(repository: RepositoryCoordinates, ref: RepositoryRef): String? {
        val url =
            repoUrl(repository, "commits")
                .newBuilder()
                .addQueryParameter("sha", ref.value)
                .addQueryParameter("limit", "1")
                .addQueryParameter("stat", "false")
                .addQueryParameter("files", "false")
                .addQueryParameter("verification", "false")
                .build()
        // Without a HEAD commit the caller falls back to the contents API;
        // authentication and network failures still propagate.
        return try {
            val response = get(url)
            parseList<CommitDto>(response.body).firstOrNull()?.sha?.takeIf(String::isNotBlank)
        } catch (error: ApiFailure) {
            when (error) {
                is ApiFailure.AuthenticationExpired,
                is ApiFailure.Network,
                -> throw error
                else -> null
            }
        }
    }

    // Converts a trees API entry and treats its path as the child's name. A commit becomes
    // SUBMODULE, a blob with symlink mode becomes SYMLINK, other blobs become FILE and a tree
    // becomes DIRECTORY; any other type fails.
    private fun GitEntryDto.toTreeEntry(parent: RepositoryPath): TreeEntry {
        val childName = path.required()
        val entryType = when (type.required()) {
            "commit" -> TreeEntryType.SUBMODULE
            "blob" ->
                if (mode == SYMLINK_MODE) {
                    TreeEntryType.SYMLINK
                } else {
                    TreeEntryType.FILE
                }
            "tree" -> TreeEntryType.DIRECTORY
            else -> throw ApiFailure.InvalidResponse()
        }
        // An absent size counts as 0 but a negative one fails, and directories always get a null
        // sizeBytes.
        val entrySize = size ?: 0L
        if (entrySize < 0) throw ApiFailure.InvalidResponse()
        // Root children keep their bare name; otherwise the parent path is prefixed, so parent
        // src/app and child Main.kt give src/app/Main.kt.
        val path =
            if (parent.isRoot) {
                childName
            } else {
                "${parent.value}/$childName"
            }
        return TreeEntry(
            name = childName,
            path = RepositoryPath.of(path),
            type = entryType,
            sizeBytes = entrySize.takeIf { entryType != TreeEntryType.DIRECTORY },
        )
    }

    // Fetches the whole directory from the contents API in one request and pages it in memory, so
    // every page fetches the full listing again.
    private suspend fun listTreeFromContents(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
        page: Int,
        pageSize: Int,
    ): Page<TreeEntry> {
        val response =
            get(
                repoUrl(repository, "contents", *path.pathSegments())
                    .newBuilder()
                    .addQueryParameter("ref", ref.value)
                    .build(),
            )
        val entries = parseContentsList(response.body).map { it.toTreeEntry() }
        // Long arithmetic keeps large page numbers from overflowing Int. Example with 45 entries
        // and pageSize 20: page 3 gives from 40 and to 45 with no next page, and page 4 gives from
        // 45 and an empty page.
        val from = ((page.toLong() - 1L) * pageSize).coerceAtMost(entries.size.toLong()).toInt()
        val to = (from + pageSize).coerceAtMost(entries.size)
        val nextPage = if (to < entries.size) page.safeNextPage() else null
        return Page.of(entries.subList(from, to), nextPage)
    }

    // Downloads one file through the contents API. It accepts the file only if it is
    // Base64-encoded, its declared size equals the decoded byte count and its path equals the
    // requested one; any mismatch throws InvalidResponse. The root path is rejected with
    // IllegalArgumentException before any request.
    override suspend fun getFile(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
    ): SourceFile {
        require(!path.isRoot) { "File path cannot be root" }
        val response =
            get(
                repoUrl(repository, "contents", *path.pathSegments())
                    .newBuilder()
                    .addQueryParameter("ref", ref.value)
                    .build(),
            )
        val contents = parseObject<ContentsDto>(response.body)
        if (contents.type != "file" || contents.encoding != "base64") {
            throw ApiFailure.InvalidResponse()
        }
        val rawContent = contents.content ?: throw ApiFailure.InvalidResponse()
        // The MIME decoder tolerates line breaks in the Base64 content.
        val decoded =
            try {
                Base64.getMimeDecoder().decode(rawContent)
            } catch (_: IllegalArgumentException) {
                throw ApiFailure.InvalidResponse()
            }
        val expectedSize = contents.size ?: throw ApiFailure.InvalidResponse()
        if (expectedSize < 0 || expectedSize != decoded.size.toLong()) {
            throw ApiFailure.InvalidResponse()
        }
        val filePath = RepositoryPath.of(contents.path.required())
        if (filePath != path) throw ApiFailure.InvalidResponse()
        return SourceFile(
            path = filePath,
            ref = ref,
            content = SourceContent.from(decoded),
            null,
        )
    }

    // Pages the commits of a ref using page and limit. A null or root path sends no path filter.
    override suspend fun listCommits(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath?,
        page: Int,
        pageSize: Int,
    ): Page<CommitSummary> {
        validatePage(page, pageSize)
        val commitsUrl =
            repoUrl(repository, "commits")
                .newBuilder()
                .addQueryParameter("sha", ref.value)
                .addQueryParameter("page", page.toString())
                .addQueryParameter("limit", pageSize.toString())
                .addQueryParameter("stat", "false")
        if (path != null && !path.isRoot) commitsUrl.addQueryParameter("path", path.value)
        val response = get(commitsUrl.build())
        return response.toPage(
            parseList<CommitDto>(response.body).map { it.toSummary() },
            page,
            pageSize,
        )
    }

    /** Sends the request with the bearer token supplied by [authenticated]. */
    private suspend fun get(url: HttpUrl): HttpResponse =
        authenticated { bearer -> transport.get(url.toString(), bearer) }

    private suspend fun put(url: HttpUrl): HttpResponse =
        authenticated { bearer -> transport.put(url.toString(), bearer) }

    private suspend fun delete(url: HttpUrl): HttpResponse =
        authenticated { bearer -> transport.delete(url.toString(), bearer) }

    // Shared by get, put and delete. callAuthenticated may invoke request twice, the second time
    // with a force-refreshed token, so the same HTTP request can be sent twice.
    private suspend fun authenticated(request: suspend (String) -> HttpResponse): HttpResponse =
        callAuthenticated(tokenProvider, reactiveAuthRetryEnabled) {
            request(it)
        }

    // The owner login, name and updated_at are required, and updated_at must parse as an ISO-8601
    // instant. Blank optional strings become null, a missing stars_count becomes 0 and a negative
    // open pull request count becomes null.
    private fun RepositoryDto.toSummary(): RepositorySummary =
        RepositorySummary(
            coordinates = RepositoryCoordinates.of(owner?.login.required(), name.required()),
            description = description?.takeIf { it.isNotBlank() },
            defaultBranch = defaultBranch?.takeIf { it.isNotBlank() }?.let(RepositoryRef::of),
            isPrivate = isPrivate,
            isFork = isFork,
            updatedAtEpochMillis = updatedAt.required().toEpochMillisOrInvalid(),
            language = language?.takeIf(String::isNotBlank),
            starsCount = starsCount ?: 0,
            openPullRequestCount = openPullRequestCount?.takeIf { it >= 0 },
        )

    // Builds user/starred/owner/name under the API root; both star and unstar use it.
    private fun RepositoryCoordinates.starUrl(): HttpUrl =
        apiUrl(
            "api",
            "v1",
            "user",
            "starred",
            owner,
            name,
        )

    // Unlike a git tree entry, a contents entry must carry a size, and its path comes from the
    // server instead of being built from the parent.
    private fun ContentsDto.toTreeEntry(): TreeEntry {
        val entryType =
            when (type.required()) {
                "file" -> TreeEntryType.FILE
                "dir" -> TreeEntryType.DIRECTORY
                "symlink" -> TreeEntryType.SYMLINK
                "submodule" -> TreeEntryType.SUBMODULE
                else -> throw ApiFailure.InvalidResponse()
            }
        val entrySize = size ?: throw ApiFailure.InvalidResponse()
        if (entrySize < 0) throw ApiFailure.InvalidResponse()
        return TreeEntry(
            name = name.required(),
            path = RepositoryPath.of(this.path.required()),
            type = entryType,
            sizeBytes = entrySize.takeIf { entryType != TreeEntryType.DIRECTORY },
        )
    }

    // Both sha and commit.author are required. shortId is the first seven characters, or the whole
    // SHA if it is shorter.
    private fun CommitDto.toSummary(): CommitSummary {
        val sha = sha.required()
        val data = commit ?: throw ApiFailure.InvalidResponse()
        val author = data.author ?: throw ApiFailure.InvalidResponse()
        return CommitSummary(
            id = sha,
            shortId = sha.take(7),
            message = data.message.required(),
            authorName = author.name.required(),
            authoredAtEpochMillis = author.date.required().toEpochMillisOrInvalid(),
        )
    }

    // Strict form for required timestamps: text that Instant.parse rejects becomes
    // InvalidResponse.
    private fun String.toEpochMillisOrInvalid(): Long =
        try {
            Instant.parse(this).toEpochMilli()
        } catch (_: DateTimeParseException) {
            throw ApiFailure.InvalidResponse()
        }

    // Lenient form for optional timestamps: null, blank or unparseable text gives null instead of
    // an error.
    private fun String?.toEpochMillisOrNull(): Long? {
        if (this.isNullOrBlank()) return null
        return try {
            Instant.parse(this).toEpochMilli()
        } catch (_: DateTimeParseException) {
            null
        }
    }

    // Parses the body once to confirm that its top level is a JSON array. Anything else, including
    // malformed JSON, becomes InvalidResponse before parseList maps the elements.
    private fun parseContentsList(body: String): List<ContentsDto> {
        try {
            if (JsonParser.parseString(body).isJsonArray.not()) throw ApiFailure.InvalidResponse()
        } catch (_: JsonParseException) {
            throw ApiFailure.InvalidResponse()
        }
        return parseList<ContentsDto>(body)
    }

    // reified T lets the anonymous TypeToken capture List<T> at the call site, which Gson needs to
    // know the element type. A body that Gson reads as null, such as an empty one, yields an empty
    // list.
    private inline fun <reified T> parseList(body: String): List<T> =
        try {
            val listType = object : TypeToken<List<T>>() {}.type
            gson.fromJson(body, listType) ?: emptyList()
        } catch (_: JsonParseException) {
            throw ApiFailure.InvalidResponse()
        }

    // Maps a single JSON object to T. A null result or a JsonParseException becomes
    // InvalidResponse.
    private inline fun <reified T> parseObject(body: String): T =
        try {
            gson.fromJson(body, T::class.java) ?: throw ApiFailure.InvalidResponse()
        } catch (_: JsonParseException) {
            throw ApiFailure.InvalidResponse()
        }

    // Appends each segment to the base URI with addPathSegment, which percent-encodes it.
    // toHttpUrl throws IllegalArgumentException if the base URI is not an http or https URL.
    private fun apiUrl(vararg segments: String): HttpUrl {
        val url = config.baseUri.toString().toHttpUrl().newBuilder()
        segments.forEach(url::addPathSegment)
        return url.build()
    }

    // Puts api/v1/repos/owner/name in front of the given segments.
    private fun repoUrl(repository: RepositoryCoordinates, vararg segments: String): HttpUrl =
        apiUrl(
            "api",
            "v1",
            "repos",
            repository.owner,
            repository.name,
            *segments,
        )

    // Adds the page and limit query parameters used by the paged list endpoints here.
    private fun HttpUrl.withPage(page: Int, pageSize: Int): HttpUrl =
        newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("limit", pageSize.toString())
            .build()

    // When an X-HasMore header is present (its name matched in any case), it decides: true gives
    // page + 1 and any other value gives no next page. Without the header, a page of exactly
    // pageSize items counts as having more, so 30 of 30 gives page + 1 and 12 of 30 gives null.
    private fun <T> HttpResponse.toPage(items: List<T>, page: Int, pageSize: Int): Page<T> {
        // HasMore is an explicit server fact and wins over optimistic size-based guessing.
        val hasMoreHeader =
            headers.entries
                .firstOrNull { it.key.equals("X-HasMore", ignoreCase = true) }
                ?.value
                ?.equals("true", ignoreCase = true)
        val nextPage =
            if (hasMoreHeader == true || (hasMoreHeader == null && items.size == pageSize)) page.safeNextPage() else null
        return Page.of(items = items, nextPage = nextPage)
    }

    // Splits a non-root path on '/' so each component is encoded as its own segment. The root
    // yields no segments.
    private fun RepositoryPath.pathSegments(): Array<String> =
        if (isRoot) {
            emptyArray()
        } else {
            value.split('/').toTypedArray()
        }

    // Treats null and blank the same, as missing, and throws InvalidResponse.
    private fun String?.required(): String = this?.takeIf(String::isNotBlank) ?: throw ApiFailure.InvalidResponse()

    // Bad paging arguments throw IllegalArgumentException, not ApiFailure, before any request is
    // sent.
    private fun validatePage(page: Int, pageSize: Int) {
        require(page > 0) { "Page must be positive" }
        require(pageSize in 1..100) { "Page size must be between 1 and 100" }
    }

    // Refuses to step past Int.MAX_VALUE, which would wrap to a negative page, and reports it as
    // InvalidResponse.
    private fun Int.safeNextPage(): Int {
        if (this == Int.MAX_VALUE) throw ApiFailure.InvalidResponse()
        return this + 1
    }

    // Gson fills these DTOs by reflection using the JSON names given by SerializedName. Absent
    // fields stay null, and the non-null Booleans here and in BranchDto read as false when
    // missing.
    internal data class RepositoryDto(
        val owner: OwnerDto?,
        val name: String?,
        val description: String?,
        @SerializedName("default_branch") val defaultBranch: String?,
        @SerializedName("private") val isPrivate: Boolean,
        @SerializedName("fork") val isFork: Boolean,
        @SerializedName("updated_at") val updatedAt: String?,
        val language: String?,
        @SerializedName("stars_count") val starsCount: Int?,
        @SerializedName("open_pr_counter") val openPullRequestCount: Int?,
    )

    internal data class OwnerDto(
        val login: String?,
    )

    internal data class OrganizationDto(
        val name: String?,
        @SerializedName("full_name") val fullName: String?,
    )

    internal data class ContentsDto(
        val name: String?,
        val path: String?,
        val type: String?,
        val size: Long?,
        val encoding: String?,
        val content: String?,
    )

    // One page from the trees API: its entries, whether more remain, and the total entry count.
    private data class GitTreeDto(
        val tree: List<GitEntryDto>?,
        val truncated: Boolean?,
        @SerializedName("total_count") val totalCount: Int?,
    )

    // mode tells symlinks apart from ordinary blobs, and sha is the subtree ID stored for
    // directories.
    private data class GitEntryDto(
        val path: String?,
        val mode: String?,
        val type: String?,
        val size: Long?,
        val sha: String?,
    )

    internal data class BranchDto(
        val name: String?,
        val commit: BranchCommitDto?,
        @SerializedName("protected") val isProtected: Boolean,
    )

    internal data class BranchCommitDto(
        val id: String?,
        val timestamp: String?,
    )

    internal data class TagDto(
        val name: String?,
        val id: String?,
        val commit: TagCommitDto?,
    )

    internal data class TagCommitDto(
        val sha: String?,
        val created: String?,
    )

    internal data class CommitDto(
        val sha: String?,
        val commit: CommitDataDto?,
    )

    internal data class CommitDataDto(
        val message: String?,
        val author: CommitAuthorDto?,
    )

    internal data class CommitAuthorDto(
        val name: String?,
        val date: String?,
    )

    // Cache key; as a data class it compares by repository, ref and path.
    private data class TreeKey(
        val repository: RepositoryCoordinates,
        val ref: RepositoryRef,
        val path: RepositoryPath,
    )

    private companion object {
        // Git tree mode of a symbolic link blob.
        const val SYMLINK_MODE = "120000"
    }
}

/**
 * Gets a token and runs call with it; a missing or blank token throws AuthenticationExpired
 * without calling. Only AuthenticationExpired from the call is caught. It is retried only if the
 * provider is a ReactiveTokenProvider, the flag is on and forceRefresh returns a non-blank token.
 * Then call runs once more, and any failure of that second run propagates. In every other case the
 * original exception is rethrown.
 */
suspend fun <T> callAuthenticated(
    tokenProvider: BearerTokenProvider,
    reactiveAuthRetryEnabled: () -> Boolean,
    call: suspend (String) -> T,
): T {
    val token = tokenProvider.accessToken()
    if (token.isNullOrBlank()) throw ApiFailure.AuthenticationExpired()
    return try {
        call(token)
    } catch (expired: ApiFailure.AuthenticationExpired) {
        val reactive = tokenProvider as? ReactiveTokenProvider ?: throw expired
        if (!reactiveAuthRetryEnabled()) throw expired
        val refreshedToken = reactive.forceRefresh()
        if (refreshedToken.isBlank()) throw expired
        call(refreshedToken)
    }
}
