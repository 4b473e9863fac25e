package com.alletix.ubgitea.feature.codebrowser

/**
 * Failure categories the code browser distinguishes.
 */
enum class CodeBrowserError {
    OFFLINE,
    AUTHENTICATION_EXPIRED,
    NOT_FOUND,
    PERMISSION_DENIED,
    SERVER,
}
