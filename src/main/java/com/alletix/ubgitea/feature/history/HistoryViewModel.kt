package com.alletix.ubgitea.feature.history

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

/**
 * Specific ApiFailure types match first; any other IOException counts as offline, everything else
 * as a server error.
 */
fun Throwable.toHistoryError(): HistoryError = when (this) {
    is ApiFailure.AuthenticationExpired -> HistoryError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> HistoryError.PERMISSION_DENIED
    is ApiFailure.NotFound -> HistoryError.NOT_FOUND
    is ApiFailure.Conflict -> HistoryError.CONFLICT
    is ApiFailure.Unprocessable -> HistoryError.UNPROCESSABLE
    is ApiFailure.Network -> HistoryError.OFFLINE
    else -> if (this is IOException) HistoryError.OFFLINE else HistoryError.SERVER
}
