package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.core.network.ApiFailure
import com.alletix.ubgitea.domain.model.Page

import java.io.IOException

/**
 * Rounds up to at least 1: 45 items at 20 per page gives 3, and 0 items gives 1.
 */
private fun <T> Page<T>.totalPages(pageSize: Int): Int? = totalCount?.let { count ->
    ((count + pageSize - 1) / pageSize).coerceAtLeast(1)
}

/**
 * Plain IOExceptions also count as offline, and anything unmatched maps to SERVER.
 */
fun Throwable.toWorkItemsError(): WorkItemsError = when (this) {
    is ApiFailure.AuthenticationExpired -> WorkItemsError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> WorkItemsError.PERMISSION_DENIED
    is ApiFailure.NotFound -> WorkItemsError.NOT_FOUND
    is ApiFailure.Unprocessable -> WorkItemsError.UNPROCESSABLE
    is ApiFailure.Network, is IOException -> WorkItemsError.OFFLINE
    else -> WorkItemsError.SERVER
}
