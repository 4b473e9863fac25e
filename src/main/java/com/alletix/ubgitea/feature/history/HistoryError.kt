/*
 * Lists the failure categories that history loading tells apart, from offline to server.
 */
package com.alletix.ubgitea.feature.history

enum class HistoryError {
    OFFLINE,
    AUTHENTICATION_EXPIRED,
    PERMISSION_DENIED,
    NOT_FOUND,
    CONFLICT,
    UNPROCESSABLE,
    SERVER
}
