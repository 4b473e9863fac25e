/*
 * Fixed set of shell tabs, each pairing a label string resource with an icon drawable resource;
 * declaration order sets each tab's ordinal.
 */
package com.alletix.ubgitea.ui.shell

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.alletix.ubgitea.R

enum class AppTab(@StringRes val label: Int, @DrawableRes val icon: Int) {
    HOME(R.string.shell_tab_home, R.drawable.ic_ub_home),
    REPOSITORIES(R.string.shell_tab_repositories, R.drawable.ic_ub_repo),
    WORK(R.string.shell_tab_work, R.drawable.ic_ub_pull_request),
    NOTIFICATIONS(R.string.shell_tab_notifications, R.drawable.ic_ub_bell),
}
