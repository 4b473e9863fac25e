package com.alletix.ubgitea.feature.notifications

enum class NotificationsError {
    OFFLINE,
    AUTHENTICATION_EXPIRED,
    PERMISSION_DENIED,
    SERVER,
}
