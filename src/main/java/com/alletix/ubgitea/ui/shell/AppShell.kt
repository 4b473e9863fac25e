package com.alletix.ubgitea.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.ui.components.UBIcon
import com.alletix.ubgitea.ui.components.rememberPopScale

private const val MAX_BADGE_COUNT = 99

internal val WideLayoutBreakpoint: Dp = 600.dp

@Composable
internal fun AppShell(
    selectedTab: AppTab,
    showNavigation: Boolean,
    unreadNotifications: Int?,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier,
    strip: (@Composable () -> Unit)? = null,
    content: @Composable (isWideLayout: Boolean) -> Unit
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Exactly 600dp counts as wide. The same flag picks rail or bottom tabs and is passed to
        // content, so both agree on the layout.
        val isWideLayout = maxWidth >= WideLayoutBreakpoint

        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                // Narrow layouts put the tabs at the bottom, wide ones use the side rail
                val showBottomTabs = showNavigation && !isWideLayout
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The strip pads itself for the system navigation bar only when no bottom tabs
                    // are shown. When they are, the NavigationBar below it takes those insets, and
                    // padding here too would leave a gap.
                    strip?.let { stripContent ->
                        Box(
                            modifier = if (showBottomTabs)
                                Modifier
                            else
                                Modifier.windowInsetsPadding(WindowInsets.navigationBars),
                            contentAlignment = Alignment.TopStart
                        ) { stripContent() }
                    }
                    if (showBottomTabs) {
                        BottomTabs(selectedTab, unreadNotifications, onTabSelected)
                    }
                }
            }
        ) { scaffoldPadding ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(scaffoldPadding)
                    .consumeWindowInsets(scaffoldPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // This is the complement of showBottomTabs, so the rail and the bottom bar are
                // never shown together. When showNavigation is false, neither is shown.
                if (showNavigation && isWideLayout) {
                    SideTabs(selectedTab, unreadNotifications, onTabSelected)
                    VerticalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                }
                // weight(1f) gives the content whatever width the rail and divider leave, or the
                // full row when they are hidden.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) { content(isWideLayout) }
            }
        }
    }
}

@Composable
private fun BottomTabs(
    selectedTab: AppTab,
    unreadNotifications: Int?,
    onSelected: (AppTab) -> Unit
) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        AppTab.entries.forEach { tabDestination ->
            val isSelected = tabDestination == selectedTab
            // Keying the click lambda on onSelected and the tab keeps the same instance across
            // recompositions while both are unchanged.
            val selectTab = remember(onSelected, tabDestination) {
                { onSelected(tabDestination) }
            }
            NavigationBarItem(
                selected = isSelected,
                onClick = selectTab,
                icon = {
                    TabIcon(
                        tabDestination,
                        unreadNotifications,
                        tabDestination == selectedTab
                    )
                },
                label = { TabLabel(tabDestination, tabDestination == selectedTab) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}

@Composable
private fun SideTabs(
    selectedTab: AppTab,
    unreadNotifications: Int?,
    onSelected: (AppTab) -> Unit
) {
    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        AppTab.entries.forEach { tabDestination ->
            NavigationRailItem(
                selected = tabDestination == selectedTab,
                onClick = remember(onSelected, tabDestination) {
                    { onSelected(tabDestination) }
                },
                icon = {
                    TabIcon(
                        tabDestination,
                        unreadNotifications,
                        tabDestination == selectedTab
                    )
                },
                label = { TabLabel(tabDestination, tabDestination == selectedTab) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
    }
}

@Composable
private fun TabIcon(
    tab: AppTab,
    unreadNotifications: Int?,
    selected: Boolean
) {
    // Only the notifications tab shows a badge, and only for a positive count
    val badgeCount = unreadNotifications?.takeIf {
        tab == AppTab.NOTIFICATIONS && it > 0
    }
    val popAmount = rememberPopScale(selected)
    // The scale is read inside the graphicsLayer block, so if it reads animated state, each frame
    // only redraws the layer instead of recomposing. Keying on popAmount and selected keeps one
    // modifier instance across recompositions.
    val iconModifier = remember(popAmount, selected) {
        Modifier.graphicsLayer {
            // Unselected icons always stay at scale 1f, whatever the pop value.
            val scale = if (selected) popAmount() else 1f
            scaleX = scale
            scaleY = scale
        }
    }
    // A null, zero or negative count, or any other tab, shows the plain icon without a BadgedBox.
    if (badgeCount == null) {
        UBIcon(tab.icon, null, iconModifier)
    } else {
        BadgedBox(
            badge = {
                Badge {
                    // Counts above MAX_BADGE_COUNT are capped in the text. For example, 150 shows
                    // "99+" while 99 shows "99".
                    Text(
                        text = if (badgeCount > MAX_BADGE_COUNT) "99+" else badgeCount.toString()
                    )
                }
            }
        ) { UBIcon(tab.icon, null, iconModifier) }
    }
}

@Composable
private fun TabLabel(tab: AppTab, selected: Boolean) {
    // Labels are limited to one line so that long translations do not grow the bar or rail items.
    // Only the weight marks the selection.
    Text(
        text = stringResource(tab.label),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1
    )
}
