/*
 * Suspending contract for browsing repositories on a Gitea server: list repositories, then inside
 * one repository walk its tree, branches, tags and commits or read a file. Every list call takes
 * page and pageSize and returns a Page. All calls except listRepositories name the repository by
 * RepositoryCoordinates, and tree, file and commit calls also fix a RepositoryRef.
 */
package com.alletix.ubgitea.domain.repository

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.model.SourceFile
import com.alletix.ubgitea.domain.model.TagSummary
import com.alletix.ubgitea.domain.model.TreeEntry

interface GiteaRepositoryBrowser {
    suspend fun listRepositories(page: Int, pageSize: Int): Page<RepositorySummary>
    /**
     * Lists the entries found at path in the given ref, paged like the other list calls.
     */
    suspend fun listTree(repository: RepositoryCoordinates, ref: RepositoryRef, path: RepositoryPath, page: Int, pageSize: Int): Page<TreeEntry>
    suspend fun listBranches(repository: RepositoryCoordinates, page: Int, pageSize: Int): Page<BranchSummary>
    suspend fun listTags(repository: RepositoryCoordinates, page: Int, pageSize: Int): Page<TagSummary>
    /**
     * Returns a single SourceFile rather than a Page, so there is no paging here.
     */
    suspend fun getFile(repository: RepositoryCoordinates, ref: RepositoryRef, path: RepositoryPath): SourceFile
    /**
     * Here path is nullable, unlike in listTree and getFile, so commits can be requested without
     * giving a path.
     */
    suspend fun listCommits(repository: RepositoryCoordinates, ref: RepositoryRef, path: RepositoryPath?, page: Int, pageSize: Int): Page<CommitSummary>
}
