/*
 * Draws the notifications screen: a top bar, a strip of two filter chips, then a body picked by
 * the NotificationsUiState variant, which is a loading skeleton, a paged list, an empty message or
 * an error with one action. The screen holds no state of its own. Every tap, page change, retry or
 * back press goes up through a callback, and the caller answers by supplying a new state.
 * NotificationsList turns each NotificationSummary into a NotificationRow. Each row gets its icon,
 * colour tone and status label from the private mappings at the end.
 */
package com.alletix.ubgitea.feature.notifications

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.notifications.NotificationSubjectState
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import com.alletix.ubgitea.domain.notifications.NotificationSummary
import com.alletix.ubgitea.ui.SimplePaginationFooter
import com.alletix.ubgitea.ui.formatRelative
import com.alletix.ubgitea.ui.components.ActivityTone
import com.alletix.ubgitea.ui.components.BrandTopBar
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.FilterChip
import com.alletix.ubgitea.ui.components.KindTile
import com.alletix.ubgitea.ui.components.ListSkeleton
import com.alletix.ubgitea.ui.components.ScrollTopLazyColumn
import com.alletix.ubgitea.ui.components.StatusBadge
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

/**
 * Stateless entry point whose body is chosen only by the type of state. The filter chips stay
 * visible in every variant, so the user can switch filters even while loading or after an error.
 */
@Composable
fun NotificationsScreen(
    state: NotificationsUiState,
    onShowUnreadOnly: () -> Unit,
    onShowAll: () -> Unit,
    onNotificationSelected: (NotificationSummary) -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onAuthenticationExpired: () -> Unit,
    accountName: String?,
    instanceHost: String,
    onViewSettings: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While this screen is in composition, the system back gesture goes to onBack instead of the
    // default handling.
    BackHandler(onBack = onBack)
    Column(modifier = modifier.fillMaxSize()) {
        BrandTopBar(
            accountName = accountName,
            instanceHost = instanceHost,
            onViewSettings = onViewSettings,
            onLogout = onLogout,
        )
        // Only the bottom corners are rounded (28dp), so the top edge of the filter strip stays
        // square.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp),
        ) {
            Column(modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)) {
                FilterTabs(
                    unreadOnly = state.unreadOnlyOrDefault(),
                    onShowUnreadOnly = onShowUnreadOnly,
                    onShowAll = onShowAll,
                )
            }
        }
        // This when covers all five variants. Idle and Loading share the skeleton because neither
        // has items yet.
        when (state) {
            NotificationsUiState.Idle,
            NotificationsUiState.Loading -> ListSkeleton()
            is NotificationsUiState.Content -> NotificationsList(
                state = state,
                onSelected = onNotificationSelected,
                onNextPage = onNextPage,
                onPreviousPage = onPreviousPage,
            )
            is NotificationsUiState.Empty -> CenteredMessage(
                message = stringResource(R.string.notifications_empty),
                icon = { Icon(painterResource(R.drawable.ic_ub_bell), null, Modifier.size(32.dp)) },
            )
            is NotificationsUiState.Error -> {
                // An expired session changes both the button label and its action. It offers sign
                // in again through onAuthenticationExpired, while every other error offers retry
                // through onRetry. For example, OFFLINE shows notifications_offline with a retry
                // button.
                val authExpired = state.type == NotificationsError.AUTHENTICATION_EXPIRED
                CenteredMessage(
                    message = stringResource(state.type.messageResource),
                    actionLabel = stringResource(
                        if (authExpired) R.string.notifications_sign_in_again
                        else R.string.notifications_retry,
                    ),
                    onAction = if (authExpired) onAuthenticationExpired else onRetry,
                )
            }
        }
    }
}

// Idle and Loading have no filter of their own and show the unread-only tab.
private fun NotificationsUiState.unreadOnlyOrDefault(): Boolean = when (this) {
    NotificationsUiState.Idle, NotificationsUiState.Loading -> true
    is NotificationsUiState.Content -> unreadOnly
    is NotificationsUiState.Empty -> unreadOnly
    is NotificationsUiState.Error -> unreadOnly
}

/**
 * The two chips get opposite values of unreadOnly, so exactly one is shown as selected. Tapping
 * the selected chip still fires its callback.
 */
@Composable
private fun FilterTabs(
    unreadOnly: Boolean,
    onShowUnreadOnly: () -> Unit,
    onShowAll: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    FilterChip(
        label = { Text(stringResource(R.string.notifications_filter_unread)) },
        selected = unreadOnly, onClick = onShowUnreadOnly,
    )
    FilterChip(
        label = { Text(stringResource(R.string.notifications_filter_all)) },
        selected = !unreadOnly, onClick = onShowAll,
    )
}

@Composable
private fun NotificationsList(
    state: NotificationsUiState.Content,
    onSelected: (NotificationSummary) -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
) = ScrollTopLazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(top = 16.dp, bottom = 8.dp),
) {
    // Rows are keyed by item.id, so ids must be unique within a page, since Compose lazy lists
    // reject duplicate keys. The index only decides corner rounding. With three items, index 0 is
    // first and index 2 is last. A single item is both.
    itemsIndexed(state.items, key = { _, item -> item.id }) { index, notification ->
        NotificationRow(
            notification = notification,
            isFirst = index == 0,
            isLast = index == state.items.lastIndex,
            onSelected = { onSelected(notification) },
        )
    }
    // A fixed key keeps the footer a separate list entry after all rows.
    item(key = "footer") {
        // Pages here count from 1, so previous is offered only when page is above 1. Whether next
        // is offered comes from hasNextPage in the state, not from how many items there are.
        SimplePaginationFooter(
            previousLabel = stringResource(R.string.notifications_previous_page),
            pageLabel = stringResource(R.string.notifications_page_number, state.page),
            nextLabel = stringResource(R.string.notifications_next_page),
            hasPrevious = state.page > 1,
            hasNext = state.hasNextPage,
            onPrevious = onPreviousPage,
            onNext = onNextPage,
        )
    }
}

@Composable
private fun NotificationRow(
    notification: NotificationSummary,
    isFirst: Boolean,
    isLast: Boolean,
    onSelected: () -> Unit,
) {
    // Only rows with a subject number whose type is ISSUE or PULL_REQUEST respond to taps. Commit,
    // repository and other rows never call onSelected.
    val clickable = notification.subjectNumber != null && (
        notification.subjectType == NotificationSubjectType.ISSUE ||
            notification.subjectType == NotificationSubjectType.PULL_REQUEST
    )

    // A middle row gets square corners, and only the outer ends of the group are rounded by 20dp,
    // so consecutive rows read as one card.
    val topCorner = if (isFirst) 20.dp else 0.dp
    val bottomCorner = if (isLast) 20.dp else 0.dp
    val shape = RoundedCornerShape(
        topStart = topCorner, topEnd = topCorner,
        bottomStart = bottomCorner, bottomEnd = bottomCorner,
    )

    val tone = notification.subjectState.tone()
    val iconRes = notification.kindIcon()
    val stateRes = notification.subjectState.labelResource

    // With a subject number the reference is formatted by notifications_reference from the
    // repository name and that number. Without one it falls back to the bare repository name.
    val repoRef = notification.subjectNumber?.let {
        stringResource(R.string.notifications_reference, notification.repositoryName, it)
    } ?: notification.repositoryName

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            // A divider goes above every row except the first, so lines appear only between rows
            // and never above the first.
            if (!isFirst) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .let {
                        // The click is applied before the padding, so the tap target includes the
                        // 16dp and 14dp padding around the content.
                        if (clickable) it.clickable(role = Role.Button, onClick = onSelected) else it
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 미확인 점
                if (notification.isUnread) {
                    // The dot uses the brand colour and carries a content description, so the
                    // unread status is not shown by colour alone.
                    val tint = UBGiteaTheme.colors.brand
                    val unreadDesc = stringResource(R.string.notifications_unread_dot_description)
                    Box(
                        Modifier
                            .padding(top = 6.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(tint)
                            .semantics { contentDescription = unreadDesc },
                    )
                } else {
                    // A read row puts a 9dp spacer in place of the dot, so the kind tile and text
                    // line up with unread rows.
                    Spacer(Modifier.size(9.dp).padding(top = 6.dp))
                }
                // The same tone colours both this tile and the status badge below.
                KindTile(icon = iconRes, tone = tone)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The reference uses a monospace font and a single line, and a long repository
                    // name is cut with an ellipsis.
                    Text(
                        repoRef,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Unread titles are bold. Titles wrap to at most two lines before they are
                    // cut.
                    Text(
                        notification.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (notification.isUnread) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    StatusBadge(label = stringResource(stateRes), tone = tone)
                }
                // The time is computed by formatRelative from updatedAtEpochMillis.
                Text(
                    formatRelative(notification.updatedAtEpochMillis),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Only pull requests look at the state. A MERGED pull request shows the merge icon, while an open
 * or closed one shows the pull request icon. Issues keep the issue icon whatever their state.
 */
private fun NotificationSummary.kindIcon(): Int = when (subjectType) {
    NotificationSubjectType.ISSUE -> R.drawable.ic_ub_issue
    NotificationSubjectType.PULL_REQUEST -> if (subjectState == NotificationSubjectState.MERGED)
        R.drawable.ic_ub_merge else R.drawable.ic_ub_pull_request
    NotificationSubjectType.COMMIT -> R.drawable.ic_ub_commit
    NotificationSubjectType.REPOSITORY -> R.drawable.ic_ub_repo
    NotificationSubjectType.OTHER -> R.drawable.ic_ub_more
}

/**
 * This covers the same four states as tone, so the badge text and its colour always come from one
 * state. For example, MERGED gives the merged label with the MERGED tone.
 */
private val NotificationSubjectState.labelResource: Int
    get() = when (this) {
        NotificationSubjectState.OPEN -> R.string.notifications_state_open
        NotificationSubjectState.CLOSED -> R.string.notifications_state_closed
        NotificationSubjectState.MERGED -> R.string.notifications_state_merged
        NotificationSubjectState.UNKNOWN -> R.string.notifications_state_unknown
    }

/**
 * UNKNOWN maps to NEUTRAL, so a state that cannot be read still gets a tone and never fails.
 */
private fun NotificationSubjectState.tone(): ActivityTone = when (this) {
    NotificationSubjectState.OPEN -> ActivityTone.SUCCESS
    NotificationSubjectState.CLOSED -> ActivityTone.DANGER
    NotificationSubjectState.MERGED -> ActivityTone.MERGED
    NotificationSubjectState.UNKNOWN -> ActivityTone.NEUTRAL
}

/**
 * Because this when is an expression over the enum, any new NotificationsError constant stops
 * compilation until it is given a message string here.
 */
private val NotificationsError.messageResource: Int
    get() = when (this) {
        NotificationsError.OFFLINE -> R.string.notifications_offline
        NotificationsError.AUTHENTICATION_EXPIRED -> R.string.notifications_auth_expired
        NotificationsError.PERMISSION_DENIED -> R.string.notifications_permission_denied
        NotificationsError.SERVER -> R.string.notifications_server_error
    }
