package com.alletix.ubgitea.feature.codebrowser

/**
 * Failure categories the code browser distinguishes; internal keeps them within this module.
 */
internal enum class CodeBrowserError {
    OFFLINE,
    AUTHENTICATION_EXPIRED,
    NOT_FOUND,
    PERMISSION_DENIED,
    SERVER,
}
