/*
 * Describes the states a repository list screen can be in, from loading and sign-in through a page
 * of repositories to the branches and tags of one chosen repository. The two list-holding cases
 * copy their input lists into read-only snapshots.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.organizations.OrganizationSummary
import java.util.Collections

sealed interface RepositoryListUiState {
    data object Loading : RepositoryListUiState
    data object WaitingForBrowser : RepositoryListUiState
    data object SignedOut : RepositoryListUiState

    /**
     * Not a data class, so equality is by identity and no copy method exists; the same holds for
     * ReferencesContent.
     */
    class Content(
        val accountName: String,
        repositories: List<RepositoryRowUiModel>,
        val page: Int,
        val hasNextPage: Boolean,
        val mode: RepositoryListMode,
        val organization: String?,
        organizations: List<OrganizationSummary>,
        val cachedAtEpochMillis: Long? = null,
    ) : RepositoryListUiState {
        /**
         * Copying with toList before wrapping means later changes to the caller's list do not show
         * through.
         */
        val repositories: List<RepositoryRowUiModel> = Collections.unmodifiableList(repositories.toList())
        val organizations: List<OrganizationSummary> = Collections.unmodifiableList(organizations.toList())
    }

    data class Empty(
        val accountName: String,
        val mode: RepositoryListMode,
        val organization: String? = null,
    ) : RepositoryListUiState

    /**
     * Built from type alone, an Error has no account and canLogout stays false.
     */
    data class Error(
        val type: RepositoryListError,
        val accountName: String? = null,
        val canLogout: Boolean = false,
        val debugDetail: String? = null,
    ) : RepositoryListUiState

    data class ReferencesLoading(
        val accountName: String,
        val repository: RepositoryRowUiModel,
    ) : RepositoryListUiState

    class ReferencesContent(
        val accountName: String,
        val repository: RepositoryRowUiModel,
        branches: List<ReferenceRowUiModel>,
        tags: List<ReferenceRowUiModel>,
    ) : RepositoryListUiState {
        val branches: List<ReferenceRowUiModel> = Collections.unmodifiableList(branches.toList())
        val tags: List<ReferenceRowUiModel> = Collections.unmodifiableList(tags.toList())
    }

    data class ReferencesError(
        val accountName: String,
        val repository: RepositoryRowUiModel,
        val type: RepositoryListError,
    ) : RepositoryListUiState
}
