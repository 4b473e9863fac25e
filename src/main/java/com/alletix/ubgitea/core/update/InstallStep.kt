/*
 * Phases of an update install, as held in the view model's state.
 */
package com.alletix.ubgitea.core.update

enum class InstallStep {
    IDLE,
    DOWNLOADING,
    INSTALLING,
    FAILED,
}
