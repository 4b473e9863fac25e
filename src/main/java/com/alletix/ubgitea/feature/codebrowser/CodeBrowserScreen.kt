/*
 * Renders the code browser from a CodeBrowserUiState: a breadcrumb header whenever the state
 * carries a target and a path, then one body chosen by the state's kind, which is nothing,
 * progress, an empty-folder message, a lazy list of entries, a file name, an unsupported-entry
 * notice or an error. Taps and back presses are only passed up through the callbacks, and the
 * screen holds no state of its own apart from scroll positions. The extension helpers at the end
 * map states, entry kinds, ref kinds and errors to resources.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.domain.model.TreeEntryType
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.ScrollTopLazyColumn
import com.alletix.ubgitea.ui.components.UBIcon

/** The folder listing of the branch detail's Files tab. */
@Composable
fun CodeBrowserScreen(
    state: CodeBrowserUiState,
    onEntrySelected: (TreeEntry) -> Unit,
    onBreadcrumbSelected: (RepositoryPath) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onAuthenticationExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both come from the exhaustive helpers below and are null only for Idle.
    val target = state.target()
    val path = state.path()
    // Back goes up one folder; at the root the caller's own back handling applies.
    BackHandler(enabled = path != null && !path.isRoot, onBack = onBack)
    // The header sits outside the listing, so it stays in view while a listing loads or fails.
    Column(modifier = modifier.fillMaxSize()) {
        if (target != null && path != null) {
            // Built only when both are known, which leaves Idle without a header.
            Breadcrumbs(target = target, path = path, onBreadcrumbSelected = onBreadcrumbSelected)
        }
        when (state) {
            CodeBrowserUiState.Idle -> Unit
            is CodeBrowserUiState.Loading -> ListingProgress(state)
            is CodeBrowserUiState.Directory -> if (state.entries.isEmpty()) {
                CenteredMessage(message = stringResource(R.string.codebrowser_directory_empty))
            } else {
                // Typed as List<*> for the key, content-type and item helpers, which cast each
                // item back to TreeEntry.
                val items: List<*> = state.entries
                ScrollTopLazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
                ) {
                    // Keys are the entries' path strings; LazyColumn requires keys to be unique
                    // within the list, and they let rows keep their identity when the listing
                    // changes.
                    items(
                        count = items.size,
                        key = EntryKeyFunction({ _, item -> (item as TreeEntry).path.value }, items),
                        contentType = EntryTypeFunction(items),
                    ) { index -> EntryItem(items, state, onEntrySelected)(this, index) }
                }
            }
            // The file itself is shown by FileViewerScreen; here only its name stands under the
            // breadcrumbs.
            is CodeBrowserUiState.File -> CenteredMessage(message = state.path.value.substringAfterLast('/'))
            is CodeBrowserUiState.UnsupportedEntry -> CenteredMessage(
                message = stringResource(
                    if (state.type == TreeEntryType.SUBMODULE) R.string.codebrowser_submodule
                    else R.string.codebrowser_symlink,
                ),
                actionLabel = stringResource(R.string.shell_back),
                onAction = onBack,
            )
            is CodeBrowserUiState.Error -> CodeBrowserErrorMessage(state.type, onRetry, onAuthenticationExpired)
        }
    }
}

/** An error with its retry, or signing in again once the session has expired. */
@Composable
internal fun CodeBrowserErrorMessage(
    type: CodeBrowserError,
    onRetry: () -> Unit,
    onAuthenticationExpired: () -> Unit,
) {
    val authExpired = type == CodeBrowserError.AUTHENTICATION_EXPIRED
    // The action label and its callback switch together, so an expired session never offers a
    // plain retry.
    CenteredMessage(
        message = stringResource(type.messageResource),
        actionLabel = stringResource(
            if (authExpired) R.string.codebrowser_sign_in_again else R.string.codebrowser_retry,
        ),
        onAction = if (authExpired) onAuthenticationExpired else onRetry,
    )
}

/** A loading listing; its entry count and share show once a first page reported the total. */
@Composable
internal fun ListingProgress(state: CodeBrowserUiState.Loading) = Column(
    modifier = Modifier.fillMaxSize().padding(32.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // Read once into a local so the null check and the lambda use the same value.
    val percent = state.percent
    if (percent == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    } else {
        // Percent is scaled to the 0 to 1 range the indicator expects, e.g. 40 becomes 0.4; a
        // missing loaded count is shown as 0.
        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
        Text(
            stringResource(R.string.codebrowser_listing_progress, state.loadedEntries ?: 0),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The ref being browsed, then the root and each folder of [path]; a tap lists that folder. */
@Composable
private fun Breadcrumbs(
    target: CodeBrowserTarget,
    path: RepositoryPath,
    onBreadcrumbSelected: (RepositoryPath) -> Unit,
) = Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
    // The ref kind's label followed by the ref's name, e.g. the branch label and the branch name.
    Text(
        stringResource(R.string.codebrowser_ref, stringResource(target.kind.labelResource), target.ref.value),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = FontFamily.Monospace,
    )
    // Scrolls sideways so a deep path stays on one row instead of wrapping.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each crumb is a RepositoryPath that is passed back unchanged when tapped.
        val crumbs = CodeBrowserNavigation.breadcrumbs(path)
        crumbs.forEachIndexed { index, crumb ->
            if (index > 0) {
                // Chevrons go between crumbs only, never before the first.
                UBIcon(R.drawable.ic_ub_chevron_right, null, size = 14.dp)
            }
            // The last crumb is the current folder: bold and in the plain text colour, yet still
            // tappable.
            val isLast = index == crumbs.lastIndex
            // The root shows its label; any other crumb shows only its last segment, e.g.
            // "src/main" shows "main".
            Text(
                text = if (crumb.isRoot) stringResource(R.string.codebrowser_root) else crumb.value.substringAfterLast('/'),
                modifier = Modifier
                    .clickable(role = Role.Button) { onBreadcrumbSelected(crumb) }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isLast) FontWeight.Bold else FontWeight.Normal,
                color = if (isLast) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** One entry of a folder listing: its kind's icon, name and, for files, size. */
@Composable
internal fun EntryRow(
    entry: TreeEntry,
    isFirstEntry: Boolean,
    isLastEntry: Boolean,
    onEntrySelected: (TreeEntry) -> Unit,
) {
    // Only the outer ends of the list are rounded, so consecutive rows read as one card; a single
    // entry is both first and last and gets all four corners rounded.
    val topCorner = if (isFirstEntry) 20.dp else 0.dp
    val bottomCorner = if (isLastEntry) 20.dp else 0.dp
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        shape = RoundedCornerShape(
            topStart = topCorner, topEnd = topCorner,
            bottomStart = bottomCorner, bottomEnd = bottomCorner,
        ),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            // Dividers go above every row but the first, so none sits on the card's top edge.
            if (!isFirstEntry) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { onEntrySelected(entry) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The kind's label becomes the icon's content description for screen readers.
                UBIcon(entry.type.iconResource, stringResource(entry.type.labelResource), size = 20.dp)
                // weight(1f) gives the name the spare width and lets it ellipsize, leaving room
                // for the size text.
                Text(
                    entry.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val size = entry.sizeBytes
                // A size shows only for files whose size is known; folders and the other kinds
                // never show one.
                if (entry.type == TreeEntryType.FILE && size != null) {
                    Text(
                        formatSize(size),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Bytes, KB or MB with one decimal. */
internal fun formatSize(bytes: Long): String = when {
    // Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB"; format uses the
    // default locale, so the decimal separator may be a comma.
    bytes < 1024 -> "$bytes B"
    // 1024 * 1024 is Int arithmetic, compared here against the Long value.
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Exhaustive over the state type, so a new state fails to compile until it gets a branch here and
 * in path().
 */
internal fun CodeBrowserUiState.target(): CodeBrowserTarget? = when (this) {
    CodeBrowserUiState.Idle -> null
    is CodeBrowserUiState.Loading -> target
    is CodeBrowserUiState.Directory -> target
    is CodeBrowserUiState.File -> target
    is CodeBrowserUiState.UnsupportedEntry -> target
    is CodeBrowserUiState.Error -> target
}

/**
 * Same branches as target(), so both are null together.
 */
internal fun CodeBrowserUiState.path(): RepositoryPath? = when (this) {
    CodeBrowserUiState.Idle -> null
    is CodeBrowserUiState.Loading -> path
    is CodeBrowserUiState.Directory -> path
    is CodeBrowserUiState.File -> path
    is CodeBrowserUiState.UnsupportedEntry -> path
    is CodeBrowserUiState.Error -> path
}

/**
 * Symlinks reuse the files icon; every entry kind must map to an icon and a label for EntryRow.
 */
internal val TreeEntryType.iconResource: Int
    get() = when (this) {
        TreeEntryType.DIRECTORY -> R.drawable.ic_ub_folder
        TreeEntryType.FILE -> R.drawable.ic_ub_file
        TreeEntryType.SYMLINK -> R.drawable.ic_ub_files
        TreeEntryType.SUBMODULE -> R.drawable.ic_ub_repo
    }

internal val TreeEntryType.labelResource: Int
    get() = when (this) {
        TreeEntryType.DIRECTORY -> R.string.codebrowser_entry_directory
        TreeEntryType.FILE -> R.string.codebrowser_entry_file
        TreeEntryType.SYMLINK -> R.string.codebrowser_entry_symlink
        TreeEntryType.SUBMODULE -> R.string.codebrowser_entry_submodule
    }

/**
 * Labels the ref line in the breadcrumb header.
 */
private val CodeReferenceKind.labelResource: Int
    get() = when (this) {
        CodeReferenceKind.BRANCH -> R.string.codebrowser_ref_branch
        CodeReferenceKind.TAG -> R.string.codebrowser_ref_tag
        CodeReferenceKind.COMMIT -> R.string.codebrowser_ref_commit
    }

/**
 * Every error kind needs a message here; the action text is chosen separately in
 * CodeBrowserErrorMessage.
 */
private val CodeBrowserError.messageResource: Int
    get() = when (this) {
        CodeBrowserError.OFFLINE -> R.string.codebrowser_offline
        CodeBrowserError.AUTHENTICATION_EXPIRED -> R.string.codebrowser_auth_expired
        CodeBrowserError.NOT_FOUND -> R.string.codebrowser_not_found
        CodeBrowserError.PERMISSION_DENIED -> R.string.codebrowser_permission_denied
        CodeBrowserError.SERVER -> R.string.codebrowser_server_error
    }
