/*
 * No-argument function object, visible only in this file; each invocation calls
 * viewModel.previousPage once.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.notifications.NotificationsViewModel

private class NotificationsPreviousPage(private val viewModel: NotificationsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previousPage()
    }
}
