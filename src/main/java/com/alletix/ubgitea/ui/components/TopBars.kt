/*
 * Provides two top bars. The first is for pushed screens: its back button, title and optional
 * subtitle take whatever width the trailing actions leave. The second is a branded bar whose only
 * state is whether its profile dropdown is open. Neither bar holds navigation or account data; the
 * caller supplies the texts and what each action does through plain callbacks. Each dropdown item
 * closes the menu before it calls its callback.
 */
package com.alletix.ubgitea.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

/** Top bar of a pushed screen: back, a one-line [title] with an optional [subtitle], then [actions]. */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    monospaceTitle: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Unlike BrandTopBar, this bar adds no status-bar padding, so it draws from the top of
    // whatever space its parent gives it.
    Surface(color = MaterialTheme.colorScheme.surface) {
        // heightIn keeps the row at least 56 dp tall but lets it grow when the title and subtitle
        // need more height.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                UBIcon(R.drawable.ic_ub_back, stringResource(R.string.shell_back))
            }
            // weight(1f) gives the texts only the width left after the back button and the actions
            // are measured, so a long title is cut off with an ellipsis instead of pushing the
            // actions off screen.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                // A null fontFamily keeps the font from titleMedium. The heading semantics let
                // screen readers jump straight to this title.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (monospaceTitle) FontFamily.Monospace else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
                // With no subtitle the column holds only the title line.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The actions are placed after the weighted column, so they sit at the trailing edge
            // whatever the title's length.
            actions()
        }
    }
}

/**
 * Top bar of the tab screens: the logo, and a profile menu naming the signed-in account on
 * [instanceHost] with settings and log out.
 */
@Composable
fun BrandTopBar(
    accountName: String?,
    instanceHost: String,
    onViewSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // remember keeps the open flag across recompositions, but not across a configuration change or
    // leaving the composition, so the menu is closed again after either of those.
    var menuOpen by remember { mutableStateOf(false) }
    // statusBarsPadding moves the row below the status bar, and SpaceBetween puts the logo at the
    // start and the menu button at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .heightIn(min = 56.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The logo follows UBGiteaTheme.isDark, which is the darkTheme flag passed to the theme,
        // so it matches the app's chosen theme rather than reading the system setting here.
        Image(
            painter = painterResource(
                if (UBGiteaTheme.isDark) R.drawable.logo_alletix_dark else R.drawable.logo_alletix,
            ),
            contentDescription = stringResource(R.string.shell_logo_description),
            modifier = Modifier.height(28.dp),
        )
        // The Box anchors the DropdownMenu to the menu button, so the menu opens next to that
        // button.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                UBIcon(R.drawable.ic_ub_more, stringResource(R.string.shell_profile_menu))
            }
            // A tap outside or the back gesture only closes the menu and calls neither callback.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // listOfNotNull drops a null accountName, so the header then shows only the host
                // with no separator; with a name it reads name, separator, host.
                Text(
                    text = listOfNotNull(accountName, instanceHost)
                        .joinToString(stringResource(R.string.shell_account_separator)),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The menu closes before onViewSettings runs, so it is already shut whether the
                // callback navigates away or the bar stays on screen.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.repositories_settings)) },
                    leadingIcon = { UBIcon(R.drawable.ic_ub_settings, null, size = 20.dp) },
                    onClick = {
                        menuOpen = false
                        onViewSettings()
                    },
                )
                // Same order as the settings item: close the menu first, then call onLogout.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.repositories_logout)) },
                    leadingIcon = { UBIcon(R.drawable.ic_ub_logout, null, size = 20.dp) },
                    onClick = {
                        menuOpen = false
                        onLogout()
                    },
                )
            }
        }
    }
}
