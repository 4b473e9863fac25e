package com.alletix.ubgitea.core.update

/**
 * DOWNLOADING moves to INSTALLING when the installer calls onInstalling.
 */
internal enum class InstallStep {
    IDLE,
    DOWNLOADING,
    INSTALLING,
    FAILED,
}
