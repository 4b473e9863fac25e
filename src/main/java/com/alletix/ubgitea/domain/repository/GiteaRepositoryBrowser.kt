package com.alletix.ubgitea.domain.repository

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.Page
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositorySummary
import com.alletix.ubgitea.domain.model.SourceFile
import com.alletix.ubgitea.domain.model.TagSummary
import com.alletix.ubgitea.domain.model.TreeEntry

interface GiteaRepositoryBrowser {
    suspend fun listRepositories(page: Int, pageSize: Int): Page<RepositorySummary>
    /**
     * ref and path are nullable, so a tree can be listed without giving either.
     */
    suspend fun listTree(repository: RepositoryCoordinates, ref: String?, path: String?, page: Int, pageSize: Int): Page<TreeEntry>
    suspend fun listBranches(repository: RepositoryCoordinates, page: Int, pageSize: Int): Page<BranchSummary>
    suspend fun listTags(repository: RepositoryCoordinates, page: Int, pageSize: Int): Page<TagSummary>
    /**
     * Unlike listTree and listCommits, path is required here, while ref may be null.
     */
    suspend fun getFile(repository: RepositoryCoordinates, ref: String?, path: String): SourceFile
    suspend fun listCommits(repository: RepositoryCoordinates, ref: String?, path: String?, page: Int, pageSize: Int): Page<CommitSummary>
}
