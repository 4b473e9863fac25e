/*
 * Lists the failure kinds that the work screen's error state can report.
 */
package com.alletix.ubgitea.feature.work

enum class WorkError {
    OFFLINE,

    AUTHENTICATION_EXPIRED,

    PERMISSION_DENIED,

    SERVER,
}
