package com.alletix.ubgitea

/**
 * Suspends until browserRequests completes; each emission goes to openAuthorizationTab in order.
 */
private suspend fun MainActivity.collectBrowserRequests() {
    viewModel.browserRequests.collect(::openAuthorizationTab)
}
