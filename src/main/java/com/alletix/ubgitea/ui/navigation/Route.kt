/*
 * The closed set of screens the app can navigate to: objects for screens that take no arguments,
 * and data classes carrying repository coordinates for branch and work-item screens.
 */
package com.alletix.ubgitea.ui.navigation

sealed interface Route {
    data object Home : Route
    data object Repositories : Route
    data object Work : Route
    data object Notifications : Route
    data object Settings : Route
    data object Compare : Route
    data class BranchDetail(
        val owner: String,
        val name: String,
        val refKind: String,
        val ref: String,
        val path: String? = null,
    ) : Route
    data class WorkItems(
        val owner: String,
        val name: String,
        val number: Long? = null,
        val isPullRequest: Boolean = false,
    ) : Route

    /**
     * Only Home, Repositories, Work and Notifications count as tabs; Settings, Compare and both
     * data-class routes return false.
     */
    val isTab: Boolean
        get() = this is Home || this is Repositories || this is Work || this is Notifications
}
