package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

/**
 * States without an account yield null; the when has no else, so a new state must be listed here
 * to compile.
 */
internal fun RepositoryListUiState.accountNameOrNull(): String? =
    when (this) {
        is RepositoryListUiState.Content -> accountName
        is RepositoryListUiState.Empty -> accountName
        is RepositoryListUiState.Error -> accountName
        is RepositoryListUiState.ReferencesLoading -> accountName
        is RepositoryListUiState.ReferencesContent -> accountName
        is RepositoryListUiState.ReferencesError -> accountName
        RepositoryListUiState.SignedOut,
        RepositoryListUiState.WaitingForBrowser,
        RepositoryListUiState.Loading,
        -> null
    }

/**
 * Specific ApiFailure cases are checked before IOException; any other IOException counts as
 * OFFLINE, everything else as SERVER.
 */
internal fun Throwable.toRepositoryListError(): RepositoryListError =
    when (this) {
        is ApiFailure.AuthenticationExpired -> RepositoryListError.AUTHENTICATION_EXPIRED
        is ApiFailure.PermissionDenied -> RepositoryListError.PERMISSION_DENIED
        is ApiFailure.Network -> RepositoryListError.OFFLINE
        is IOException -> RepositoryListError.OFFLINE
        else -> RepositoryListError.SERVER
    }
