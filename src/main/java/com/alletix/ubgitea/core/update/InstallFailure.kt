package com.alletix.ubgitea.core.update

/**
 * CANCELLED returns the screen to idle; FAILED shows an error.
 */
internal enum class InstallFailure {
    CANCELLED,
    FAILED,
}
