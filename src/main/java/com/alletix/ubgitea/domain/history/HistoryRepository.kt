/*
 * Suspending lookups for one commit, given repository coordinates and SHA: its file-level detail
 * or its bounded patch.
 */
package com.alletix.ubgitea.domain.history

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

interface HistoryRepository {
    suspend fun getCommitDetail(repository: RepositoryCoordinates, sha: String): CommitDetail
    suspend fun getCommitPatch(repository: RepositoryCoordinates, sha: String): BoundedPatch
}
