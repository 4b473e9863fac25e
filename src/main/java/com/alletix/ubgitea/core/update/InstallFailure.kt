/*
 * Outcomes an install can report. CANCELLED maps back to IDLE.
 */
package com.alletix.ubgitea.core.update

enum class InstallFailure {
    CANCELLED,
    FAILED,
}
