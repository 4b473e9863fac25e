@file:JvmName("NotificationsViewModelKt")

package com.alletix.ubgitea.feature.notifications

import com.alletix.ubgitea.core.network.ApiFailure
import java.io.IOException

internal fun Throwable.toNotificationsError(): NotificationsError = when (this) {
    is ApiFailure.AuthenticationExpired -> NotificationsError.AUTHENTICATION_EXPIRED
    is ApiFailure.PermissionDenied -> NotificationsError.PERMISSION_DENIED
    is ApiFailure.Network, is IOException -> NotificationsError.OFFLINE
    else -> NotificationsError.SERVER
}
