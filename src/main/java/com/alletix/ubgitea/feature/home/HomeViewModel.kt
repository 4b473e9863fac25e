package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

/**
 * Any IOException counts as offline, not only ApiFailure.Network. Unrecognised failures become
 * SERVER.
 */
fun Throwable.toHomeError(): HomeError = when (this) {
    is ApiFailure.AuthenticationExpired -> HomeError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> HomeError.PERMISSION_DENIED
    is ApiFailure.Network, is IOException -> HomeError.OFFLINE
    else -> HomeError.SERVER
}
