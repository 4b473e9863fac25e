/*
 * Renders the work-items screen of one repository from a single state value. That value selects a
 * skeleton, a paged issue or pull-request list, an empty or error message, or an issue or
 * pull-request detail. WorkItemsScreen derives the visible tab and the repository from the state
 * and wires one back action to both the system back gesture and the top bar. Every user action
 * goes out through callbacks, so the only state kept here is the page-jump field in PageBar. Lists
 * go through ItemList, which appends PageBar as a footer, and details are built from DetailHeader
 * plus cards drawn by NoteCard. The tone and label helpers at the end map the domain enums to
 * badge colours and string resources.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.workitems.CommentSummary
import com.alletix.ubgitea.domain.workitems.IssueState
import com.alletix.ubgitea.domain.workitems.IssueSummary
import com.alletix.ubgitea.domain.workitems.PullRequestState
import com.alletix.ubgitea.domain.workitems.PullRequestSummary
import com.alletix.ubgitea.domain.workitems.ReviewState
import com.alletix.ubgitea.domain.workitems.ReviewSummary
import com.alletix.ubgitea.domain.workitems.WorkItemAuthor
import com.alletix.ubgitea.ui.formatInstant
import com.alletix.ubgitea.ui.formatRelative
import com.alletix.ubgitea.ui.components.ActivityTone
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.KindTile
import com.alletix.ubgitea.ui.components.ListRowSurface
import com.alletix.ubgitea.ui.components.ListSkeleton
import com.alletix.ubgitea.ui.components.ScreenTopBar
import com.alletix.ubgitea.ui.components.ScrollTopLazyColumn
import com.alletix.ubgitea.ui.components.StatusBadge
import com.alletix.ubgitea.ui.components.UBIcon

/** The composable lambdas of this screen, kept once in their object. */
private val Lambdas = ComposableSingletonsWorkItemsScreen

/**
 * Stateless entry point for the screen: it reads everything from state and reports every action
 * through a callback. A state change therefore shows up only after the caller passes in a new
 * state. The tab row appears only when listTab() returns a tab. The when over state picks exactly
 * one body below the top bar.
 */
@Composable
fun WorkItemsScreen(
    state: WorkItemsUiState,
    onShowIssues: () -> Unit,
    onShowPullRequests: () -> Unit,
    onIssueSelected: (IssueSummary) -> Unit,
    onPullRequestSelected: (PullRequestSummary) -> Unit,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onGoToPage: (Int) -> Unit,
    onRetryList: () -> Unit,
    onRetryDetail: () -> Unit,
    onBackToList: () -> Unit,
    onClose: () -> Unit,
    onAuthenticationExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null tab means Idle or one of the detail states. That null both hides the tab row and
    // feeds the back decision.
    val tab = state.listTab()
    // A detail goes back to its list; the list (or nothing yet) closes the screen.
    val onBack = if (tab == null && state != WorkItemsUiState.Idle) onBackToList else onClose
    // The system back gesture and the top-bar arrow share this one action so they can never
    // disagree. From an IssueDetailContent both return to the list, while from Loading or Idle
    // both close the screen.
    BackHandler(onBack = onBack)
    // Idle has no target, so the top bar then shows an empty title and no subtitle.
    val repository = state.target()?.repository
    Column(modifier = modifier.fillMaxSize()) {
        ScreenTopBar(
            title = repository?.name.orEmpty(),
            subtitle = repository?.owner,
            onBack = onBack,
        )
        // selectedTabIndex comes from the enum ordinal, so the WorkItemsTab order must match the
        // order of the Tab calls below: ISSUES first, then PULL_REQUESTS.
        if (tab != null) {
            TabRow(
                selectedTabIndex = tab.ordinal,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                Tab(
                    selected = tab == WorkItemsTab.ISSUES,
                    onClick = onShowIssues,
                    text = Lambdas.issuesTabText,
                )
                Tab(
                    selected = tab == WorkItemsTab.PULL_REQUESTS,
                    onClick = onShowPullRequests,
                    text = Lambdas.pullRequestsTabText,
                )
            }
        }
        // Idle and Loading share the list skeleton, and both detail-loading states reuse that same
        // skeleton. A list error retries the list, while a detail error retries only the detail.
        when (state) {
            WorkItemsUiState.Idle,
            is WorkItemsUiState.Loading -> ListSkeleton()
            is WorkItemsUiState.IssueList -> ItemList(
                page = state.page,
                hasNextPage = state.hasNextPage,
                totalPages = state.totalPages,
                onNextPage = onNextPage,
                onPreviousPage = onPreviousPage,
                onGoToPage = onGoToPage,
            ) {
                // The items are widened to List<Any?> for the key and content-type holders, and
                // the key lambda casts each one back to IssueSummary. The lazy list key is the
                // issue number. Compose rejects duplicate keys, so a page must not contain the
                // same number twice.
                val items: List<Any?> = state.items
                items(
                    count = items.size,
                    key = IssueListItemKey({ _, item -> (item as IssueSummary).number }, items),
                    contentType = IssueListNoContentType(items),
                ) { index -> IssueListItemRow(items, state, onIssueSelected)(this, index) }
            }
            is WorkItemsUiState.PullRequestList -> ItemList(
                page = state.page,
                hasNextPage = state.hasNextPage,
                totalPages = state.totalPages,
                onNextPage = onNextPage,
                onPreviousPage = onPreviousPage,
                onGoToPage = onGoToPage,
            ) {
                val items: List<Any?> = state.items
                // Same layout as the issue list, keyed by the pull-request number. The two lists
                // are never on screen together, and the footer's String key "footer" cannot clash
                // with these Long numbers.
                items(
                    count = items.size,
                    key = PullRequestListItemKey({ _, item -> (item as PullRequestSummary).number }, items),
                    contentType = PullRequestListNoContentType(items),
                ) { index -> PullRequestListItemRow(items, state, onPullRequestSelected)(this, index) }
            }
            is WorkItemsUiState.Empty -> CenteredMessage(
                message = stringResource(R.string.workitems_empty),
                icon = Lambdas.emptyIcon,
            )
            is WorkItemsUiState.ListError -> ErrorMessage(state.type, onRetryList, onAuthenticationExpired)
            is WorkItemsUiState.IssueDetailLoading,
            is WorkItemsUiState.PullRequestDetailLoading -> ListSkeleton()
            is WorkItemsUiState.IssueDetailContent -> IssueDetail(state)
            is WorkItemsUiState.PullRequestDetailContent -> PullRequestDetail(state)
            is WorkItemsUiState.DetailError -> ErrorMessage(state.type, onRetryDetail, onAuthenticationExpired)
        }
    }
}

/** The tab of a list-level state; null for Idle and the detail states, which show no tabs. */
private fun WorkItemsUiState.listTab(): WorkItemsTab? = when (this) {
    is WorkItemsUiState.Loading -> tab
    is WorkItemsUiState.IssueList -> WorkItemsTab.ISSUES
    is WorkItemsUiState.PullRequestList -> WorkItemsTab.PULL_REQUESTS
    is WorkItemsUiState.Empty -> tab
    is WorkItemsUiState.ListError -> tab
    else -> null
}

/**
 * Only Idle lacks a target. Unlike listTab, every state is listed with no else branch, so adding a
 * state to WorkItemsUiState fails compilation here until it is handled.
 */
private fun WorkItemsUiState.target(): WorkItemsTarget? = when (this) {
    WorkItemsUiState.Idle -> null
    is WorkItemsUiState.Loading -> target
    is WorkItemsUiState.IssueList -> target
    is WorkItemsUiState.PullRequestList -> target
    is WorkItemsUiState.Empty -> target
    is WorkItemsUiState.ListError -> target
    is WorkItemsUiState.IssueDetailLoading -> target
    is WorkItemsUiState.IssueDetailContent -> target
    is WorkItemsUiState.PullRequestDetailLoading -> target
    is WorkItemsUiState.PullRequestDetailContent -> target
    is WorkItemsUiState.DetailError -> target
}

/**
 * The button's label and its action come from the same flag, so an expired sign-in always pairs
 * "sign in again" with onAuthenticationExpired. Every other error pairs "retry" with onRetry.
 */
@Composable
private fun ErrorMessage(
    type: WorkItemsError,
    onRetry: () -> Unit,
    onAuthenticationExpired: () -> Unit,
) {
    // An expired sign-in offers signing in again instead of a retry.
    val authExpired = type == WorkItemsError.AUTHENTICATION_EXPIRED
    CenteredMessage(
        message = stringResource(type.messageResource),
        actionLabel = stringResource(
            if (authExpired) R.string.workitems_sign_in_again else R.string.workitems_retry,
        ),
        onAction = if (authExpired) onAuthenticationExpired else onRetry,
    )
}

/**
 * Wraps the caller's rows in a scrolling column and always adds the pager as the last item. The
 * pager therefore scrolls with the list instead of staying fixed on screen.
 */
@Composable
private fun ItemList(
    page: Int,
    hasNextPage: Boolean,
    totalPages: Int?,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onGoToPage: (Int) -> Unit,
    rows: LazyListScope.() -> Unit,
) = ScrollTopLazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(top = 16.dp, bottom = 8.dp),
) {
    rows()
    item(key = "footer") {
        PageBar(page, hasNextPage, totalPages, onNextPage, onPreviousPage, onGoToPage)
    }
}

/** Previous / page / next, and a field to go to a page by number. */
@Composable
private fun PageBar(
    page: Int,
    hasNextPage: Boolean,
    totalPages: Int?,
    onNextPage: () -> Unit,
    onPreviousPage: () -> Unit,
    onGoToPage: (Int) -> Unit,
) {
    // Keying remember on page clears the typed number and the range warning whenever the page
    // changes. That happens after next, previous or an accepted jump.
    var input by remember(page) { mutableStateOf("") }
    var outOfRange by remember(page) { mutableStateOf(false) }
    // The field accepts digits only, so trim changes nothing, and an empty or too-long number
    // makes toIntOrNull return null, which does nothing. With 5 pages, "7" sets outOfRange and
    // skips the callback, while "3" clears outOfRange and calls onGoToPage(3). With an unknown
    // total, even "0" is passed through.
    val go = {
        val number = input.trim().toIntOrNull()
        // With a known total, a number outside 1..total only shows the range; otherwise the
        // view model decides.
        if (number != null) {
            outOfRange = totalPages != null && number !in 1..totalPages
            if (!outOfRange) onGoToPage(number)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous is disabled on page 1. Next depends only on hasNextPage, so it still works
            // when totalPages is unknown.
            OutlinedButton(
                onClick = onPreviousPage,
                enabled = page > 1,
                content = Lambdas.previousPageButtonContent,
            )
            Text(stringResource(R.string.workitems_page_number, page))
            OutlinedButton(
                onClick = onNextPage,
                enabled = hasNextPage,
                content = Lambdas.nextPageButtonContent,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Non-digits are stripped on every edit, so typing or pasting "1a2" leaves "12". The
            // "of N" suffix is shown only when the total is known.
            OutlinedTextField(
                value = input,
                onValueChange = { value -> input = value.filter(Char::isDigit) },
                modifier = Modifier.width(120.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                suffix = totalPages?.let { total ->
                    { Text(stringResource(R.string.workitems_page_jump_suffix, total)) }
                },
            )
            // Because the input holds only digits, non-blank means at least one digit is present.
            OutlinedButton(
                onClick = go,
                enabled = input.isNotBlank(),
                content = Lambdas.pageJumpGoButtonContent,
            )
        }
        // outOfRange can only be set while a total is known. The extra null check is there so that
        // totalPages can be used as an Int in the message.
        if (outOfRange && totalPages != null) {
            Text(
                stringResource(R.string.workitems_page_jump_out_of_range, totalPages),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * One issue or pull request in a list: kind tile, number and author, title, state badge, comment
 * count and when it was last updated. The rows of a page read as one card.
 */
@Composable
internal fun WorkItemRow(
    glyphRes: Int,
    activityTone: ActivityTone,
    number: Long,
    title: String,
    stateLabel: String,
    author: String,
    updatedAtEpochMillis: Long,
    commentCount: Int,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding in the modifier chain, so the whole padded row, not just its
    // content, is the tap target.
    ListRowSurface(isFirst = isFirst, isLast = isLast, horizontalPadding = 20.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KindTile(icon = glyphRes, tone = activityTone)
            // The weighted column takes all width left over by the tile and the timestamp. The
            // relative time therefore stays at the right edge while long titles wrap to two lines
            // and then ellipsize.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The number and author share one monospace line that ellipsizes, so a long login
                // never pushes the title down.
                Text(
                    "${stringResource(R.string.workitems_number, number)} · $author",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The state badge and the kind tile take the same tone, so a row's colour
                    // matches its state.
                    StatusBadge(label = stateLabel, tone = activityTone)
                    UBIcon(R.drawable.ic_ub_comment, null, size = 14.dp)
                    Text(
                        commentCount.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Text(
                formatRelative(updatedAtEpochMillis),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Builds a header card, a comments heading, and then either a placeholder or one card per comment.
 * The header, heading and placeholder use fixed String keys, and each comment is keyed by its id.
 */
@Composable
private fun IssueDetail(state: WorkItemsUiState.IssueDetailContent) {
    val detail = state.detail
    val comments: List<Any?> = state.comments
    ScrollTopLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "header") {
            DetailHeader(
                glyphRes = R.drawable.ic_ub_issue,
                tone = tone(detail.state),
                number = detail.number,
                title = detail.title,
                stateLabel = stringResource(detail.state.labelResource),
                author = detail.author.label(),
                createdAtEpochMillis = detail.createdAtEpochMillis,
                updatedAtEpochMillis = detail.updatedAtEpochMillis,
                body = detail.body,
            ) {
                // The labels line and the assignees line are each left out when their list is
                // empty, so an unlabelled, unassigned issue shows neither.
                if (detail.labels.isNotEmpty()) {
                    Text(
                        detail.labels.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (detail.assignees.isNotEmpty()) {
                    Text(
                        "${stringResource(R.string.workitems_assignees)}: ${detail.assignees.joinToString(", ")}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        item(key = "comments-title", content = Lambdas.issueCommentsTitle)
        if (comments.isEmpty()) {
            item(key = "no-comments", content = Lambdas.issueNoComments)
        } else {
            items(
                count = comments.size,
                key = IssueDetailItemKey({ item -> (item as CommentSummary).id }, comments),
                contentType = IssueDetailItemContentType(IssueDetailNoContentType, comments),
            ) { index -> IssueDetailCommentItem(comments)(this, index) }
        }
    }
}

/**
 * Shows the same header as an issue, then a reviews section and a comments section. Each section
 * shows its own placeholder when empty. Review keys get a "review-" prefix and comment keys a
 * "comment-" prefix, so a review and a comment that share an id still get distinct keys in one
 * lazy list.
 */
@Composable
private fun PullRequestDetail(state: WorkItemsUiState.PullRequestDetailContent) {
    val detail = state.detail
    val reviews = state.reviews
    val comments: List<Any?> = state.comments
    ScrollTopLazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "header") {
            DetailHeader(
                glyphRes = if (detail.state == PullRequestState.MERGED) {
                    R.drawable.ic_ub_merge
                } else {
                    R.drawable.ic_ub_pull_request
                },
                tone = tone(detail.state),
                number = detail.number,
                title = detail.title,
                stateLabel = stringResource(detail.state.labelResource),
                author = detail.author.label(),
                createdAtEpochMillis = detail.createdAtEpochMillis,
                updatedAtEpochMillis = detail.updatedAtEpochMillis,
                body = detail.body,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UBIcon(R.drawable.ic_ub_branch, null, size = 14.dp)
                    Text(
                        "${detail.headRef} → ${detail.baseRef}",
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // The mergeable flag drives both the label and the tone, so the badge reads green
                // "mergeable" or red "not mergeable".
                StatusBadge(
                    label = stringResource(
                        if (detail.isMergeable) R.string.workitems_mergeable else R.string.workitems_not_mergeable,
                    ),
                    tone = if (detail.isMergeable) ActivityTone.SUCCESS else ActivityTone.DANGER,
                )
            }
        }
        item(key = "reviews-title", content = Lambdas.reviewsTitle)
        if (reviews.isEmpty()) {
            item(key = "no-reviews", content = Lambdas.noReviews)
        } else {
            items(
                count = reviews.size,
                key = ReviewItemKey({ review -> "review-${review.id}" }, reviews),
                contentType = ReviewItemContentType(ReviewNoContentType, reviews),
            ) { index -> ReviewItemContent(reviews)(this, index) }
        }
        item(key = "comments-title", content = Lambdas.pullRequestCommentsTitle)
        if (comments.isEmpty()) {
            item(key = "no-comments", content = Lambdas.pullRequestNoComments)
        } else {
            items(
                count = comments.size,
                key = PullRequestItemKey({ item -> "comment-${(item as CommentSummary).id}" }, comments),
                contentType = PullRequestItemContentType(PullRequestNoContentType, comments),
            ) { index -> CommentItemContent(state.comments)(this, index) }
        }
    }
}

/**
 * A shared header card for both detail kinds. The caller's extra content sits between the metadata
 * line and the body. A blank body drops both the divider and the text, so empty descriptions leave
 * no stray rule.
 */
@Composable
private fun DetailHeader(
    glyphRes: Int,
    tone: ActivityTone,
    number: Long,
    title: String,
    stateLabel: String,
    author: String,
    createdAtEpochMillis: Long,
    updatedAtEpochMillis: Long,
    body: String,
    extra: @Composable () -> Unit,
) = Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    color = MaterialTheme.colorScheme.surface,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindTile(icon = glyphRes, tone = tone)
            Text(
                stringResource(R.string.workitems_number, number),
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            StatusBadge(label = stateLabel, tone = tone)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The created time is absolute and the updated time is relative, so the line shows both
        // when the item was opened and how recently it changed.
        Text(
            "$author · ${formatInstant(createdAtEpochMillis)} · ${formatRelative(updatedAtEpochMillis)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        extra()
        if (body.isNotBlank()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** One comment: its author, when it was written (and edited) and its text. */
@Composable
internal fun CommentCard(comment: CommentSummary) = NoteCard(
    author = comment.author.label(),
    time = formatRelative(comment.createdAtEpochMillis) +
        if (comment.updatedAtEpochMillis != comment.createdAtEpochMillis) {
            " · ${formatRelative(comment.updatedAtEpochMillis)}"
        } else {
            ""
        },
    badge = null,
    body = comment.body,
)

/** One review: its author, verdict, when it was submitted and its text. */
@Composable
internal fun ReviewCard(review: ReviewSummary) = NoteCard(
    author = review.author.label(),
    time = review.submittedAtEpochMillis?.let { formatRelative(it) },
    badge = {
        StatusBadge(label = stringResource(review.state.labelResource), tone = tone(review.state))
    },
    body = review.body,
)

/**
 * Draws both comments and reviews. A null badge or null time simply leaves that slot out, which is
 * how comments go without a verdict and unsubmitted reviews go without a time. A comment whose
 * updated time differs from its created time gets both relative times joined with " · ".
 */
@Composable
private fun NoteCard(
    author: String,
    time: String?,
    badge: (@Composable () -> Unit)?,
    body: String,
) = Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = MaterialTheme.colorScheme.surface,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long author name shrink and ellipsize so the badge
            // and time stay visible. A short name is not stretched across the row.
            Text(
                author,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge and time follow the name directly, so a card with neither shows only the
            // author.
            badge?.invoke()
            if (time != null) {
                Text(
                    time,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (body.isNotBlank()) {
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The display name when there is one, else the login; an unknown author gets a placeholder. */
@Composable
internal fun WorkItemAuthor.label(): String = when (this) {
    is WorkItemAuthor.Known -> displayName?.takeIf { it.isNotBlank() } ?: login
    // Resolving this placeholder needs stringResource, which is why label is a composable and can
    // only be called during composition. A Known author with a blank display name falls back to
    // the login.
    WorkItemAuthor.Unavailable -> stringResource(R.string.workitems_author_unavailable)
}

/**
 * Open issues are shown as success and closed ones as danger, with the same colours in rows,
 * badges and headers.
 */
internal fun tone(state: IssueState): ActivityTone = when (state) {
    IssueState.OPEN -> ActivityTone.SUCCESS
    IssueState.CLOSED -> ActivityTone.DANGER
}

/**
 * Merged gets its own tone, separate from closed, even though both mean the pull request is no
 * longer open.
 */
internal fun tone(state: PullRequestState): ActivityTone = when (state) {
    PullRequestState.OPEN -> ActivityTone.SUCCESS
    PullRequestState.CLOSED -> ActivityTone.DANGER
    PullRequestState.MERGED -> ActivityTone.MERGED
}

/**
 * Only an approval or a change request is coloured. Pending, requested, comment-only and other
 * reviews all stay neutral.
 */
private fun tone(state: ReviewState): ActivityTone = when (state) {
    ReviewState.APPROVED -> ActivityTone.SUCCESS
    ReviewState.REQUEST_CHANGES -> ActivityTone.DANGER
    ReviewState.PENDING,
    ReviewState.REQUEST_REVIEW,
    ReviewState.COMMENT,
    ReviewState.OTHER -> ActivityTone.NEUTRAL
}

/**
 * The when has no else branch, so adding an IssueState fails compilation until a string resource
 * is chosen here.
 */
internal val IssueState.labelResource: Int
    get() = when (this) {
        IssueState.OPEN -> R.string.workitems_issue_open
        IssueState.CLOSED -> R.string.workitems_issue_closed
    }

/**
 * One label per pull-request state, chosen by an exhaustive when like the issue labels.
 */
internal val PullRequestState.labelResource: Int
    get() = when (this) {
        PullRequestState.OPEN -> R.string.workitems_pr_open
        PullRequestState.CLOSED -> R.string.workitems_pr_closed
        PullRequestState.MERGED -> R.string.workitems_pr_merged
    }

/**
 * Each review verdict maps to its own string, including OTHER, so every review shows some label.
 */
private val ReviewState.labelResource: Int
    get() = when (this) {
        ReviewState.PENDING -> R.string.workitems_review_pending
        ReviewState.APPROVED -> R.string.workitems_review_approved
        ReviewState.REQUEST_CHANGES -> R.string.workitems_review_request_changes
        ReviewState.COMMENT -> R.string.workitems_review_comment
        ReviewState.REQUEST_REVIEW -> R.string.workitems_review_request_review
        ReviewState.OTHER -> R.string.workitems_review_other
    }

/**
 * Selects the error message shown by ErrorMessage. Only AUTHENTICATION_EXPIRED also changes the
 * action button, to signing in again.
 */
private val WorkItemsError.messageResource: Int
    get() = when (this) {
        WorkItemsError.OFFLINE -> R.string.workitems_offline
        WorkItemsError.AUTHENTICATION_EXPIRED -> R.string.workitems_auth_expired
        WorkItemsError.PERMISSION_DENIED -> R.string.workitems_permission_denied
        WorkItemsError.NOT_FOUND -> R.string.workitems_not_found
        WorkItemsError.UNPROCESSABLE -> R.string.workitems_unprocessable
        WorkItemsError.SERVER -> R.string.workitems_server_error
    }
