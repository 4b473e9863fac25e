/*
 * Read contract for the issues and pull requests of a single repository: list pages of summaries,
 * fetch one item's detail by number, or page through that item's comments or reviews. Callers
 * always pass the repository coordinates, plus the item number for per-item calls, and every list
 * call also takes page and pageSize.
 */
package com.alletix.ubgitea.domain.workitems

import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates

interface WorkItemsRepository {
    suspend fun listIssues(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<IssueSummary>

    suspend fun getIssue(
        repository: RepositoryCoordinates,
        number: Long,
    ): IssueDetail

    /**
     * Issue comments use the same CommentSummary type as pull request comments from
     * listPullRequestComments.
     */
    suspend fun listIssueComments(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<CommentSummary>

    suspend fun listPullRequests(
        repository: RepositoryCoordinates,
        page: Int,
        pageSize: Int,
    ): Page<PullRequestSummary>

    suspend fun getPullRequest(
        repository: RepositoryCoordinates,
        number: Long,
    ): PullRequestDetail

    suspend fun listPullRequestReviews(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<ReviewSummary>

    suspend fun listPullRequestComments(
        repository: RepositoryCoordinates,
        number: Long,
        page: Int,
        pageSize: Int,
    ): Page<CommentSummary>
}
