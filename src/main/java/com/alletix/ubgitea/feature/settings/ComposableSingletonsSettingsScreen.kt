/*
 * Holds fixed composable lambdas for the settings screen's buttons and check mark. They are object
 * properties, so each is built once and every reference passes the same lambda instance.
 */
package com.alletix.ubgitea.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.UBIcon

// Stateless composable contents shared by the settings screen.
internal object ComposableSingletonsSettingsScreen {
    /**
     * Fills a button row with an 18 dp logout icon, an 8 dp gap, then the logout label.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        UBIcon(R.drawable.ic_ub_logout, null, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.repositories_logout))
    }

    /**
     * Has no RowScope receiver, so it fits a plain composable slot.
     */
    val checkIcon: @Composable () -> Unit = {
        UBIcon(R.drawable.ic_ub_check, null, size = 18.dp)
    }

    /**
     * The update buttons show only their labels, with no icon.
     */
    val updateCheckButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_check))
    }

    val updateDownloadButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download))
    }
}
