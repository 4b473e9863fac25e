/*
 * Maps any thrown error to a WorkError. Auth expiry and permission denial map directly, network
 * failures or IOException become OFFLINE, and everything else becomes SERVER.
 */
package com.alletix.ubgitea.feature.work

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

fun Throwable.toWorkError(): WorkError = when (this) {
    is ApiFailure.AuthenticationExpired -> WorkError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> WorkError.PERMISSION_DENIED
    else -> if (this is ApiFailure.Network || this is IOException) WorkError.OFFLINE
    else WorkError.SERVER
}
