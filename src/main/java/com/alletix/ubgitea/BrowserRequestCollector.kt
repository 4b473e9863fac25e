/*
 * Suspends, passing each browser request from the view model to openAuthorizationTab.
 */
package com.alletix.ubgitea

internal suspend fun MainActivity.collectBrowserRequests() {
    viewModel.browserRequests.collect(::openAuthorizationTab)
}
