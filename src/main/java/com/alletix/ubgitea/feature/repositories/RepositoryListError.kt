/*
 * Failure kinds the repository list can report, including invalid callbacks.
 */
package com.alletix.ubgitea.feature.repositories

enum class RepositoryListError {
    AUTHENTICATION_EXPIRED,
    PERMISSION_DENIED,
    OFFLINE,
    SERVER,
    INVALID_CALLBACK,
}
