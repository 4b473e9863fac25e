/*
 * Renders one file of a commit diff full-screen: a top bar with the first line of the commit
 * message, a file bar for stepping between the commit's files, an optional truncation banner, the
 * scrollable diff rows and a bottom toolbar. FileDiffScreen computes the change-block starts once
 * per entries list with changeStartsOf. It passes them, together with the LazyListState it shares
 * with DiffList, to jump, so the toolbar's previous/next buttons scroll the same list that
 * DiffList renders. DiffList resolves the syntax language, text style and gutter width once and
 * hands them to every DiffCell through DiffCellStyle. Each DiffCell then tints, signs and
 * highlights a single line.
 */
package com.alletix.ubgitea.feature.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.Role
import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.history.DiffEntry
import com.alletix.ubgitea.domain.history.DiffLine
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.SyntaxLanguage
import com.alletix.ubgitea.feature.codebrowser.content.highlightLine
import com.alletix.ubgitea.feature.codebrowser.content.rememberCodeSyntaxColors
import com.alletix.ubgitea.feature.codebrowser.content.syntaxLanguageForPath
import com.alletix.ubgitea.feature.compare.CompareMenu
import com.alletix.ubgitea.feature.compare.LocalCodeWorkbench
import com.alletix.ubgitea.ui.components.CautionBanner
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.ScreenTopBar
import com.alletix.ubgitea.ui.components.StaggeredReveal
import com.alletix.ubgitea.ui.components.UBIcon
import com.alletix.ubgitea.ui.shell.WideLayoutBreakpoint
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Rows kept visible above a change when jumping between changes. */
private const val CHANGE_CONTEXT_ROWS = 2

/** Leading rows that fade in row-by-row during the intro (see [com.alletix.ubgitea.ui.components.StaggeredReveal]). */
private const val DiffIntroRows = 30

/**
 * The commit diff of one file, laid out full-screen below a slim file bar.
 *
 * The left/right pair appears once the available width reaches [WideLayoutBreakpoint];
 * otherwise one line is shown at a time. The bottom toolbar offers previous/next change
 * navigation, the file list, and (when a workbench exists) compare actions.
 */
@Composable
fun FileDiffScreen(
    state: HistoryUiState.CommitDetailContent,
    fontSizeSp: Int,
    onShowAdjacentFile: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no selected file nothing is emitted, and the BackHandler below is not registered, so
    // back presses fall through to the next handler in the dispatcher.
    val selectedFile = state.selectedFile ?: return
    // Back calls onClose, the same action as the top bar's back button and the file-list tool, so
    // all three exits behave alike.
    BackHandler(onBack = onClose)
    val path = selectedFile.file.path
    // Reset the scroll position for every file opened.
    val listState = remember(path) { LazyListState() }
    // The scope belongs to this composition; jump launches its scroll animations here because
    // animateScrollToItem suspends.
    val scope = rememberCoroutineScope()

    // Each entry is either a hunk header or a row pairing an optional left line and an optional
    // right line with their line numbers.
    val entries = selectedFile.entries
    // First line of every change block — the targets of the jump buttons.
    val changeStarts = remember(entries) { changeStartsOf(entries) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding(),
    ) {
        // Only the first line of the commit message becomes the title; firstOrNull plus orEmpty
        // turn a missing line into an empty title.
        ScreenTopBar(
            title = state.commit.message.lineSequence().firstOrNull().orEmpty(),
            onBack = onClose,
            subtitle = stringResource(
                R.string.history_commit_by_at,
                state.commit.shortId,
                state.commit.authorName,
            ),
        )
        // position is 1-based and found by matching paths in state.files. For the third of five
        // files it is 3 of 5; when the path is absent indexOfFirst gives -1, so position is 0. The
        // counts look at one side each: a modified line paired as Removed and Added adds one to
        // each badge.
        FileBar(
            name = selectedFile.file.path.substringAfterLast('/'),
            position = state.files.indexOfFirst { it.path == selectedFile.file.path } + 1,
            total = state.files.size,
            added = entries.count { it.right is DiffLine.Added },
            removed = entries.count { it.left is DiffLine.Removed },
            onPrevious = { onShowAdjacentFile(-1) },
            onNext = { onShowAdjacentFile(1) },
        )
        // Shown above the list only when the patch was cut short, so the rows below may not cover
        // the whole change.
        if (selectedFile.isTruncated) {
            CautionBanner(text = stringResource(R.string.history_patch_truncated))
        }

        // weight(1f) gives the diff area all the height left between the bars, which keeps the
        // toolbar pinned at the bottom whatever the list length.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The breakpoint is compared against this box's own width, not the screen's, so a
            // narrow pane on a large display still uses the stacked layout.
            val wide = maxWidth >= WideLayoutBreakpoint
            // A diff with no entries, or only hunk headers, shows a message instead of a list.
            // This also guarantees DiffList a non-empty list for its maxOf call, which throws on
            // empty input.
            if (entries.any { !it.isHunkHeader }) {
                DiffList(
                    entries = entries,
                    path = path,
                    fontSizeSp = fontSizeSp,
                    sideBySide = wide,
                    listState = listState,
                )
            } else {
                CenteredMessage(message = stringResource(R.string.history_file_diff_unavailable))
            }
        }

        // When no workbench is provided, compare stays null and the toolbar shows only its three
        // fixed tools.
        val workbench = LocalCodeWorkbench.current
        val commit = state.commit
        // canJump only says whether any change exists. A press with no change further in that
        // direction is ignored inside jump rather than disabled here.
        DiffToolbar(
            canJump = changeStarts.isNotEmpty(),
            onPreviousChange = { jump(listState, changeStarts, scope, -1) },
            onNextChange = { jump(listState, changeStarts, scope, 1) },
            onFileList = onClose,
            compare = workbench?.let { bar ->
                {
                    // Pinning and comparing call the same workbench callback and identify the file
                    // by commit id, short id and path. Pinning passes the chosen side; comparing
                    // passes null.
                    CompareMenu(
                        pending = bar.pending,
                        onPin = { side ->
                            bar.onUseCommitFile(commit.id, commit.shortId, path, side)
                        },
                        onCompare = { bar.onUseCommitFile(commit.id, commit.shortId, path, null) },
                        onClearPin = bar.onClearPin,
                        modifier = it,
                        button = ComposableSingletonsFileDiffScreen.diffToolOpen,
                    )
                }
            },
        )
    }
}

/**
 * Scroll to the next/previous changed-block start relative to what is
 * at the top of the viewport, keeping [CHANGE_CONTEXT_ROWS] lines of
 * context above the change.
 */
private fun jump(
    listState: LazyListState,
    changeStarts: List<Int>,
    scope: CoroutineScope,
    direction: Int,
) {
    // The search starts from the row a jump puts CHANGE_CONTEXT_ROWS below the top, not from the
    // previous target. Matches are strictly after (or before) it. When no change lies in that
    // direction, nothing happens and there is no wrap-around.
    val current = listState.firstVisibleItemIndex + CHANGE_CONTEXT_ROWS
    // Example: changeStarts [5, 20, 40] with the top row at 18 gives current 20. Next picks 40 and
    // scrolls to row 38; previous picks 5 and scrolls to row 3. Since a jump to 20 leaves row 18
    // at the top, current lands exactly on the block just reached, so the strict comparisons skip
    // it in both directions.
    val target = if (direction > 0) {
        changeStarts.firstOrNull { it > current }
    } else {
        changeStarts.lastOrNull { it < current }
    } ?: return
    // coerceAtLeast keeps blocks near the top in range: a change starting at row 1 would otherwise
    // scroll to -1 and is clamped to 0.
    scope.launch { listState.animateScrollToItem((target - CHANGE_CONTEXT_ROWS).coerceAtLeast(0)) }
}

/** Indices of the first entry of every run of consecutive changed entries. */
fun changeStartsOf(entries: List<DiffEntry>): List<Int> =
    entries.indices.filter { i -> entries[i].isChange && (i == 0 || !entries[i - 1].isChange) }

/**
 * Slim file bar: previous/next file steppers around the file name,
 * its position among the commit's files and the +/− badges.
 */
@Composable
private fun FileBar(
    name: String,
    position: Int,
    total: Int,
    added: Int,
    removed: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // Spoken descriptions for the +/− badges.
    val addedDescription = stringResource(R.string.history_diff_added_description, added)
    val removedDescription = stringResource(R.string.history_diff_removed_description, removed)
    // Drawn on the plain surface colour so the bar matches the screen behind the diff rows.
    Surface(
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous is enabled only from the second file on. Position 0, an unmatched path,
                // disables it as well.
                IconButton(
                    onClick = onPrevious,
                    enabled = position > 1,
                    content = ComposableSingletonsFileDiffScreen.previousFileIcon,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.semantics { heading() },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The "n of total" text is hidden when the file was not found in the list,
                        // since position would then read 0.
                        if (position > 0) {
                            Text(
                                text = stringResource(
                                    R.string.history_diff_file_position,
                                    position,
                                    total,
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The visible badge is a short count; the semantics modifier replaces what
                        // screen readers announce with the fuller description built above.
                        Text(
                            text = stringResource(R.string.history_diff_added_count, added),
                            color = UBGiteaTheme.colors.success,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier.semantics { contentDescription = addedDescription },
                        )
                        Text(
                            text = stringResource(R.string.history_diff_removed_count, removed),
                            color = MaterialTheme.colorScheme.error,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier.semantics {
                                contentDescription = removedDescription
                            },
                        )
                    }
                }
                // Next is enabled only for positions 1 to total − 1. With total 5, position 5 (the
                // last file) and position 0 (not found) both disable it.
                IconButton(onClick = onNext, enabled = position in 1 until total, content = ComposableSingletonsFileDiffScreen.nextFileIcon)
            }
            // The divider separates the file bar from the banner or list below it.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * Scrollable diff rows. Hunk headers become thin marker rows; other
 * rows show their left/right lines side by side on wide layouts, or
 * stacked on narrow ones. The whole list is wrapped in a
 * [SelectionContainer] so the code can be copied.
 */
@Composable
private fun DiffList(
    entries: List<DiffEntry>,
    path: String,
    fontSizeSp: Int,
    sideBySide: Boolean,
    listState: LazyListState,
) {
    // Only colors.text is used here, for the base text style; each DiffCell reads the syntax
    // colours again for its highlighting.
    val colors = rememberCodeSyntaxColors()
    // The diff code is highlighted like the file browser's source view;
    // a malformed repo path degrades to uncolored text, never a crash.
    val language = remember(path) {
        // Keyed on path, so the language is resolved once per opened file rather than per row.
        try {
            syntaxLanguageForPath(RepositoryPath.of(path))
        } catch (_: IllegalArgumentException) {
            SyntaxLanguage.PLAIN
        }
    }
    // Line height is 1.5 times the font size, e.g. 14 sp text gets 21 sp lines. The style object
    // stays stable between recompositions, and the glyph-width measurement below is keyed on it.
    val style = remember(colors.text, fontSizeSp) {
        TextStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSizeSp.sp,
            lineHeight = (fontSizeSp * 1.5f).sp,
            color = colors.text,
        )
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Width of one monospace glyph — used both for the gutter column and
    // for a hanging indent that tucks wrapped continuations under their
    // text.
    val characterWidthPx = remember(style) {
        // The pixel width of "0" in the monospace style serves as the width of every character
        // column.
        measurer.measure("0", style).size.width.toFloat()
    }
    val numberColumnWidth = with(density) {
        // The gutter fits the largest line number on either side. For a largest number of 1234 it
        // gets 4 glyph widths plus 18 dp. Entries without numbers count as 0, which still gives
        // one digit.
        val digits = entries.maxOf { maxOf(it.leftNumber ?: 0, it.rightNumber ?: 0) }
            .toString().length
        (characterWidthPx * digits).toDp() + 18.dp
    }
    // These three values are bundled once so that every cell shares the same text style, glyph
    // width and gutter width, and the columns line up across rows.
    val cellStyle = DiffCellStyle(style, characterWidthPx, numberColumnWidth)
    // The first [DiffIntroRows] rows fade in once when a file opens.
    val intro = remember(path) { mutableStateOf(true) }
    // Restarts for each new path. After 1080 ms the flag turns false, and rows composed from then
    // on, for example after scrolling back, render without the reveal.
    LaunchedEffect(path) {
        delay(1080L)
        intro.value = false
    }
    // Selection spans the whole list; the DisableSelection blocks in the cells and hunk headers
    // keep gutters, signs and hunk labels out of copied text.
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp),
        ) {
            // Rows are keyed by position, and StaggeredReveal receives the same index, so only
            // positions below DiffIntroRows ever take part in the intro.
            items(entries.size, key = { it }) { index ->
                val entry = entries[index]
                StaggeredReveal(index, intro.value && index < DiffIntroRows) {
                    if (entry.isHunkHeader) {
                        HunkHeader(entry.hunkLabel.orEmpty())
                    } else if (sideBySide) {
                        // IntrinsicSize.Min makes the row as tall as its taller cell. With
                        // fillMaxHeight, a line that wraps on one side stretches the other cell
                        // and the divider to the same height.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            verticalAlignment = Alignment.Top,
                        ) {
                            DiffCell(
                                line = entry.left,
                                number = entry.leftNumber,
                                language = language,
                                style = cellStyle,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                            // Hairline rule between the two panes.
                            Box(
                                Modifier
                                    .width(1.dp)
                                    .fillMaxHeight()
                                    .background(MaterialTheme.colorScheme.outlineVariant),
                            )
                            DiffCell(
                                line = entry.right,
                                number = entry.rightNumber,
                                language = language,
                                style = cellStyle,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    } else {
                        // Narrow: context lines appear once; removed above inserted.
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // A context line sits on both sides, so only its right copy is shown.
                            // A paired change shows its removed line first, then its added line.
                            // Null sides are skipped, so stacked rows have no blank slots.
                            if (entry.left != null && entry.left !is DiffLine.Context) {
                                DiffCell(
                                    line = entry.left,
                                    number = entry.leftNumber,
                                    language = language,
                                    style = cellStyle,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            if (entry.right != null) {
                                DiffCell(
                                    line = entry.right,
                                    number = entry.rightNumber,
                                    language = language,
                                    style = cellStyle,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Thin full-bleed marker row flagging the start of a hunk, labelled
 * with the hunk header text.
 */
@Composable
private fun HunkHeader(label: String) {
    // The localized hunk word is prefixed to the label so screen readers announce the row as a
    // hunk marker, not as bare header text.
    val hunk = stringResource(R.string.history_diff_hunk)
    DisableSelection {
        // Modifier order matters here: the top padding comes before background, so the 6 dp gap
        // stays untinted. The minimum height and horizontal padding are applied inside the tint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp) // breathing room between hunks
                .background(MaterialTheme.colorScheme.primaryContainer)
                .semantics(mergeDescendants = true) {
                    // mergeDescendants folds the icon and text into this single description, so
                    // the row is read as one node.
                    contentDescription = "$hunk $label"
                }
                .heightIn(min = 28.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            UBIcon(
                res = R.drawable.ic_ub_unfold,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                size = 14.dp,
            )
            Text(
                text = label,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws one side of a diff row: a right-aligned line number, a +/− sign and the highlighted code
 * with a hanging indent. A null line draws only a tinted empty box that fills the modifier's area.
 */
@Composable
private fun DiffCell(
    line: DiffLine?,
    number: Int?,
    language: SyntaxLanguage,
    style: DiffCellStyle,
    modifier: Modifier = Modifier,
) {
    // In side-by-side rows the caller's fillMaxHeight lets this box match the height of the line
    // opposite it.
    if (line == null) {
        // Blank counterpart — tint it so the area reads as a separate
        // empty slot rather than the document background.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
        return
    }
    // Added/removed lines paint their whole row with soft role tints
    // (success / error family).
    val codeColors = rememberCodeSyntaxColors()
    // The when covers Added, Removed and Context, and each of them maps to a background.
    val background = when (line) {
        is DiffLine.Added -> UBGiteaTheme.colors.successContainer
        is DiffLine.Removed -> MaterialTheme.colorScheme.errorContainer
        is DiffLine.Context -> Color.Transparent
    }
    // The +/− sign is coloured by the same role; context rows get no
    // sign and no spoken label.
    val (sigil, signColor, signLabel) = when (line) {
        is DiffLine.Added -> Triple(
            "+",
            UBGiteaTheme.colors.success,
            stringResource(R.string.history_diff_line_added),
        )
        is DiffLine.Removed -> Triple(
            "−",
            MaterialTheme.colorScheme.error,
            stringResource(R.string.history_diff_line_removed),
        )
        is DiffLine.Context -> Triple("", Color.Transparent, null)
    }
    // Highlighting is cached so recompositions don't relex the line.
    val code = remember(line, language, codeColors) {
        // Keys include the colours, so a theme change re-highlights the line while plain
        // recompositions reuse the cached result.
        highlightLine(line.text, language, codeColors)
    }
    // Hanging indent: width follows the leading whitespace of the
    // line so continuations tuck under columns correctly.
    val leadingWhitespace = line.text.takeWhile { it == ' ' || it == '\t' }
    // A tab counts as 4 columns and a space as 1. For "\t  foo" that is 6 columns, so wrapped
    // continuations start 10 glyph widths in, four columns deeper than the code's own indent.
    val leadingColumns = leadingWhitespace.fold(0) { acc, c -> acc + if (c == '\t') 4 else 1 }
    // toSp converts the pixel width using the current density and font scale, because TextIndent
    // takes sp.
    val hangingIndent = with(LocalDensity.current) {
        (style.characterWidthPx * (leadingColumns + 4)).toSp()
    }
    Row(
        modifier = modifier.background(background),
        verticalAlignment = Alignment.Top,
    ) {
        // Number and sign are kept out of the selection so a copied
        // snippet carries only the code.
        DisableSelection {
            // An empty number keeps the fixed gutter width, so code stays aligned with numbered
            // rows. TextAlign.End right-aligns numbers of different lengths.
            Text(
                text = number?.toString().orEmpty(),
                style = style.text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                maxLines = 1,
                modifier = Modifier
                    .width(style.numberWidth)
                    .padding(end = 6.dp),
            )
            // The sign column is a fixed 16 dp. A description is set only for Added and Removed,
            // so context rows announce nothing here.
            Text(
                text = sigil,
                style = style.text,
                color = signColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(16.dp).semantics {
                    if (signLabel != null) contentDescription = signLabel
                },
            )
        }
        // weight(1f) gives the code the remaining width, so long lines wrap inside the cell. Only
        // continuation lines get the hanging indent; the first line stays flush.
        Text(
            text = code,
            style = style.text.copy(
                textIndent = TextIndent(
                    firstLine = 0.sp,
                    restLine = hangingIndent,
                ),
            ),
            modifier = Modifier.weight(1f).padding(end = 10.dp),
        )
    }
}

/**
 * Bottom toolbar: previous/next change navigation, the optional
 * compare actions and the file list.
 */
@Composable
private fun DiffToolbar(
    canJump: Boolean,
    onPreviousChange: () -> Unit,
    onNextChange: () -> Unit,
    onFileList: () -> Unit,
    compare: (@Composable (Modifier) -> Unit)? = null,
) {
    // One description covers the whole tool row so assistive services can announce it as a group.
    val toolsDescription = stringResource(R.string.history_diff_tools)
    Surface(
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = toolsDescription }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            ) {
                // Both jump tools share canJump, so they are enabled or disabled together.
                DiffTool(
                    icon = R.drawable.ic_ub_chevron_up,
                    label = R.string.history_diff_previous_change,
                    enabled = canJump,
                    onClick = onPreviousChange,
                    modifier = Modifier.weight(1f),
                )
                DiffTool(
                    icon = R.drawable.ic_ub_chevron_down,
                    label = R.string.history_diff_next_change,
                    enabled = canJump,
                    onClick = onNextChange,
                    modifier = Modifier.weight(1f),
                )
                // The compare slot receives the same weight(1f) as the other tools; the caller's
                // lambda must apply that modifier to take an equal share of the row.
                compare?.invoke(Modifier.weight(1f))
                DiffTool(
                    icon = R.drawable.ic_ub_files,
                    label = R.string.history_diff_file_list,
                    enabled = true,
                    onClick = onFileList,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * A pressable column with an icon over a one-line label. It can be given any weight or size
 * through modifier, and the toolbar and compare menu share its look.
 */
@Composable
internal fun DiffTool(
    icon: Int,
    label: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Disabled tools switch to the outline colour; clickable with enabled false also ignores taps.
    val tint = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.outline
    }
    // clip comes before clickable so the press indication stays within the 16 dp rounded shape.
    // heightIn sets a minimum 52 dp touch height.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A fixed 30 dp box around the 22 dp icon keeps labels on the same baseline across tools.
        Box(Modifier.height(30.dp), contentAlignment = Alignment.Center) {
            UBIcon(res = icon, contentDescription = null, tint = tint, size = 22.dp)
        }
        // Labels are limited to one line at 11 sp so the tools keep an equal height in the
        // toolbar.
        Text(
            text = stringResource(label),
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
