/*
 * Maps each app tab to its root route and back, and reduces the repository list state to a
 * three-way flag telling whether a session is ready.
 */
@file:JvmName("MainActivityKt")

package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListUiState
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.shell.AppTab

internal val AppTab.route: Route
    get() = when (this) {
        AppTab.HOME -> Route.Home
        AppTab.REPOSITORIES -> Route.Repositories
        AppTab.WORK -> Route.Work
        AppTab.NOTIFICATIONS -> Route.Notifications
    }

/**
 * Inverse of route for the four tab roots; any other route gives null, meaning no tab matches it.
 */
internal val Route.tab: AppTab?
    get() = when (this) {
        Route.Home -> AppTab.HOME
        Route.Repositories -> AppTab.REPOSITORIES
        Route.Work -> AppTab.WORK
        Route.Notifications -> AppTab.NOTIFICATIONS
        else -> null
    }

// null while the session state is still loading
internal fun RepositoryListUiState.sessionReadyOrNull(): Boolean? =
    when (this) {
        RepositoryListUiState.SignedOut,
        RepositoryListUiState.WaitingForBrowser,
        -> false

        // An error state reports ready only when canLogout is true; every state not listed above
        // counts as ready.
        RepositoryListUiState.Loading -> null
        is RepositoryListUiState.Error -> canLogout
        else -> true
    }
