/*
 * Connects the compare workbench to Compose. rememberCodeWorkbench takes the view model's tabs,
 * pin and fetch flag and wraps them, with the view model's actions as callbacks, in a
 * CodeWorkbench that screens can read through LocalCodeWorkbench. CompareMenu lets a file be
 * pinned to a side. Once a file is pinned, the menu also offers comparing with it or clearing it.
 * CodeTabStrip shows the pending-pin row and the saved tabs as chips, and PendingRow and TabChip
 * draw those parts. Every action goes back out through callbacks, so these composables keep only
 * local UI state, such as the menu's open flag and the strip's scroll position.
 */
package com.alletix.ubgitea.feature.compare

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.ui.components.UBIcon

@Immutable
internal class CodeWorkbench(
    val tabs: List<SavedCodeTab>,
    val pending: PendingCompare?,
    val fetching: Boolean,
    val onToggleTab: (SavedCodeTab) -> Unit,
    val onPin: (ComparedFile, CompareSide) -> Unit,
    val onCompareWith: (ComparedFile) -> Unit,
    val onClearPin: () -> Unit,
    val onUseCommitFile: (String, String, String, CompareSide?) -> Unit,
)

// =============================================================================
// CodeWorkbench.kt — the two surfaces of the file workbench: the browser TAB
// STRIP of saved bookmarks and the compare TARGET MENU.
//
//   - the strip lists saved bookmarks rendered as chips in a horizontally
//     scrolling row;
//   - it takes space only while there's something to show; and
//   - it is a navigation list, not a multi-select and not a compare list.
// =============================================================================

/**
 * The workbench shared across screens. `null` when no workbench is provided.
 */
internal val LocalCodeWorkbench = staticCompositionLocalOf<CodeWorkbench?> { null }

/**
 * The workbench over [viewModel]'s state, rebuilt when its tabs, pin or fetch change. A commit's
 * file is taken from the repository that [currentRepository] names when it is used.
 */
@Composable
internal fun rememberCodeWorkbench(
    viewModel: CodeWorkbenchViewModel,
    currentRepository: () -> RepositoryCoordinates?,
): CodeWorkbench {
    // Collecting turns the view model's StateFlow into Compose state, so each emission recomposes
    // this function.
    val state by viewModel.state.collectAsState()
    // Keyed only on the fields the workbench exposes, so a change to compare or message keeps the
    // remembered instance, and its readers skip recomposition.
    return remember(state.tabs, state.pending, state.fetching, viewModel) {
        // The method references are bound to the view model, which is itself a key.
        // onUseCommitFile calls currentRepository when it fires, and if that returns null the call
        // is dropped and no fetch starts.
        CodeWorkbench(
            tabs = state.tabs,
            pending = state.pending,
            fetching = state.fetching,
            onToggleTab = viewModel::toggleTab,
            onPin = viewModel::pin,
            onCompareWith = viewModel::compareWith,
            onClearPin = viewModel::clearPin,
            onUseCommitFile = { commitId, shortId, path, side ->
                currentRepository()?.let { viewModel.useCommitFile(it, commitId, shortId, path, side) }
            },
        )
    }
}

/**
 * The compare affordance: "Pin as A / Pin as B" always, plus "Compare with …" and
 * a way to clear the pin once a file is pinned.
 */
@Composable
internal fun CompareMenu(
    pending: PendingCompare?,
    onPin: (CompareSide) -> Unit,
    onCompare: () -> Unit,
    onClearPin: () -> Unit,
    modifier: Modifier = Modifier,
    button: @Composable (openMenu: () -> Unit) -> Unit,
) {
    // The open flag lives only in this composition. Every item sets it back to false before
    // calling out, so the menu closes before the action runs.
    var expanded by remember { mutableStateOf(false) }
    // The Box wraps both the caller's button and the menu, which gives the DropdownMenu the
    // button's position as its anchor.
    Box(modifier, contentAlignment = Alignment.Center) {
        // The caller draws its own trigger and receives a lambda that opens the menu.
        button { expanded = true }
        // Tapping outside the menu dismisses it through onDismissRequest, which only closes the
        // menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With a file pinned, the compare action comes first, in bold and named after the
            // pinned file, and a divider sets it apart from the pin choices.
            if (pending != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.compare_with_pinned, pending.file.fileName), fontWeight = FontWeight.Bold) },
                    onClick = { expanded = false; onCompare() },
                    leadingIcon = {
                        UBIcon(R.drawable.ic_ub_compare, null, tint = MaterialTheme.colorScheme.primary, size = 18.dp)
                    },
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
            // Both pin items are always shown. With the workbench's onPin, picking one while a
            // file is pinned replaces that pin, because the view model's pin overwrites pending.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.compare_put_left)) },
                onClick = { expanded = false; onPin(CompareSide.LEFT) },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.compare_put_right)) },
                onClick = { expanded = false; onPin(CompareSide.RIGHT) },
            )
            // The unpin item comes last and appears only while something is pinned.
            if (pending != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.compare_unpin)) },
                    onClick = { expanded = false; onClearPin() },
                )
            }
        }
    }
}

/** The browser tab strip + pending-pin/fetch context row. Hidden entirely when there's nothing to show. */
@Composable
internal fun CodeTabStrip(
    tabs: List<SavedCodeTab>,
    current: SavedCodeTab?,
    pending: PendingCompare?,
    fetching: Boolean,
    onOpen: (SavedCodeTab) -> Unit,
    onClose: (SavedCodeTab) -> Unit,
    onClearPin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /* Nothing to show → take no space. */
    if (tabs.isEmpty() && pending == null && !fetching) return
    // The Surface fills the width, so the strip spans the screen below the content above it.
    Surface(color = MaterialTheme.colorScheme.surface, modifier = modifier.fillMaxWidth()) {
        Column {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            /* The pending-compare context line, also shown while a compare fetch is
             * in flight. */
            if (pending != null || fetching) PendingRow(pending, fetching, onClearPin)
            // The tab list is skipped when there are no tabs, so a strip that shows only a pin or
            // a fetch has just the context row.
            if (tabs.isNotEmpty()) {
                // The list label is read here because stringResource is composable and cannot be
                // called inside the semantics block.
                val list = stringResource(R.string.workbench_tabs)
                // horizontalScroll comes before padding, so the padding belongs to the scrolled
                // content and moves with the chips.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = list }
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Chips keep the order of tabs. toggleTab appends new tabs at the end.
                    for (t in tabs) {
                        // The current chip is found by equality with current, so a null current
                        // marks no chip.
                        TabChip(
                            tab = t,
                            isCurrent = t == current,
                            onOpen = { onOpen(t) },
                            onClose = { onClose(t) },
                        )
                    }
                }
            }
        }
    }
}

/** The "compare pending" context row: what is pinned, on which side, plus the way out. */
@Composable
private fun PendingRow(compare: PendingCompare?, fetching: Boolean, onClearPin: () -> Unit) {
    // The background is applied before the padding, so the tinted band covers the padding. The
    // minimum height keeps the row at 40dp even when it has one line of text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(start = 12.dp, end = 4.dp)
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While fetching, a small spinner replaces the compare icon. Both branches add the same
        // 8dp spacer, so the text starts at the same place either way.
        if (fetching) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.size(8.dp))
        } else {
            UBIcon(R.drawable.ic_ub_compare, null, tint = MaterialTheme.colorScheme.onPrimaryContainer, size = 18.dp)
            Spacer(Modifier.size(8.dp))
        }
        // Weight 1 gives the text column all the width left after the icon and the close button,
        // which pushes the close button to the end.
        Column(Modifier.weight(1f)) {
            // The first line appears only when something is pinned. During a fetch with no pin,
            // only the fetching line shows.
            if (compare != null) {
                // The side name follows the pinned side. For example, a file pinned LEFT uses
                // compare_side_left.
                val side = stringResource(
                    if (compare.side == CompareSide.LEFT) R.string.compare_side_left
                    else R.string.compare_side_right,
                )
                Text(
                    stringResource(R.string.compare_pending, compare.file.fileName, side),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The fetching text takes precedence over the hint, even when a file is pinned.
            Text(
                stringResource(
                    if (fetching) R.string.compare_fetching else R.string.compare_pending_hint,
                ),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // The close button appears only with a pin. Clipping before clickable keeps the ripple
        // inside the 40dp circle.
        if (compare != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .clickable(role = Role.Button, onClick = onClearPin),
                contentAlignment = Alignment.Center,
            ) {
                UBIcon(
                    R.drawable.ic_ub_close,
                    contentDescription = stringResource(R.string.compare_unpin),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    size = 18.dp,
                )
            }
        }
    }
}

/**
 * One saved bookmark. The chip body opens it and carries the current mark; the
 * separate close glyph removes the bookmark.
 */
@Composable
private fun TabChip(
    tab: SavedCodeTab,
    isCurrent: Boolean,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    // The colours and both labels are read once, because the labels are needed inside the
    // semantics block, where composable calls are not allowed.
    val cs = MaterialTheme.colorScheme
    val openLabel = stringResource(R.string.workbench_tab_open, tab.fileName, tab.name)
    val currentLabel = stringResource(R.string.workbench_tab_current)
    // Clip comes before background, so the fill gets the rounded corners, and the border uses the
    // same shape. The current chip switches to the primary container fill and a primary border.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (isCurrent) cs.primaryContainer else cs.surfaceVariant)
            .border(
                1.dp,
                if (isCurrent) cs.primary else cs.outlineVariant,
                RoundedCornerShape(10.dp),
            )
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clickable sits before padding, so the padded area counts as part of the tap target.
        // widthIn caps the body at 168dp, and longer text is cut with an ellipsis.
        // mergeDescendants folds both text lines into one accessible node.
        Column(
            modifier = Modifier
                .clickable(role = Role.Tab, onClick = onOpen)
                .semantics(mergeDescendants = true) {
                    // The accessible label is the open label, followed by a comma and the current
                    // label when this is the current tab.
                    contentDescription = openLabel + if (isCurrent) ", $currentLabel" else ""
                    // Marks the chip as selected for accessibility, to go with Role.Tab.
                    selected = isCurrent
                }
                .padding(start = 10.dp, top = 3.dp, bottom = 3.dp, end = 2.dp)
                .widthIn(max = 168.dp),
        ) {
            Text(
                tab.fileName,
                color = if (isCurrent) cs.onPrimaryContainer else cs.onSurface,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line joins the tab's name and ref with a middle dot.
            Text(
                "${tab.name} · ${tab.ref}",
                color = if (isCurrent) cs.onPrimaryContainer else cs.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The close glyph is its own 36dp circular target, separate from the body's click area, so
        // tapping it never opens the tab.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .clickable(
                    role = Role.Button,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The close label names the file, so screen-reader users know which tab it removes.
            UBIcon(
                R.drawable.ic_ub_close,
                contentDescription = stringResource(R.string.workbench_tab_close, tab.fileName),
                tint = cs.onSurfaceVariant,
                size = 16.dp,
            )
        }
    }
}
