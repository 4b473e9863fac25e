/*
 * Draws a comparison of two files from a CompareUiState, drawing nothing for None, a loading label
 * while Working, and a row list once Ready. Each row of the Ready session holds optional 0-based
 * indices into the session's left and right line lists. When the available width reaches
 * WideLayoutBreakpoint, rows show paired cells side by side under a header. Otherwise changed
 * lines are stacked left above right. One LazyListState is shared by the list and the bottom
 * toolbar. The toolbar's position counter and its previous/next jumps measure from the row
 * CONTEXT_ROWS below the first visible item, and they treat session.differences as row indices.
 */
package com.alletix.ubgitea.feature.compare

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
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

import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.SyntaxLanguage
import com.alletix.ubgitea.feature.codebrowser.content.highlightLine
import com.alletix.ubgitea.feature.codebrowser.content.rememberCodeSyntaxColors
import com.alletix.ubgitea.feature.codebrowser.content.syntaxLanguageForPath
import com.alletix.ubgitea.ui.components.CautionBanner
import com.alletix.ubgitea.ui.components.CenteredLoading
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.ScreenTopBar
import com.alletix.ubgitea.ui.components.UBIcon
import com.alletix.ubgitea.ui.shell.WideLayoutBreakpoint
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

import kotlinx.coroutines.launch

/** 다른 줄로 건너뛸 때 그 위에 맥락으로 남겨 두는 줄 수.
 *  현재 위치도 `firstVisibleItemIndex`에서 이만큼 아래 줄을 기준으로 가늠한다. */
private const val CONTEXT_ROWS = 2

/**
 * 두 파일을 비교하는 화면 — 제목 막대, 잘림 경고 배너,
 * 넓은 화면에서의 좌·우 헤더([SideHeaders])와 구문 강조 정렬 목록,
 * 다른 줄 사이를 건너뛰는 하단 도구막대([CompareToolbar])를 그린다.
 */
@Composable
internal fun CompareScreen(
    state: CompareUiState,
    fontSizeSp: Int,
    onSwap: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The back handler is registered before the None check, so system back is routed to onClose in
    // every state this function is composed with.
    BackHandler(onBack = onClose)
    // 비교할 파일이 없으면 아무것도 그리지 않는다.
    val showingFiles = when (state) {
        is CompareUiState.Ready -> state.session.left to state.session.right
        is CompareUiState.Working -> state.left to state.right
        // Returning here skips everything below, so no list state, scope or toolbar is created for
        // the None state.
        CompareUiState.None -> return
    }
    // Only Ready carries a session, so a Working state still fills the title, subtitle and headers
    // from its two files but shows no rows.
    val session = (state as? CompareUiState.Ready)?.session
    // 세션이 바뀌면 목록 위치를 처음으로 되돌린다.
    val listState = remember(session) { LazyListState() }
    // This scope launches the animated scrolls for the previous/next jumps, so they run outside
    // composition.
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding(),
    ) {
        ScreenTopBar(
            title = if (showingFiles.first.fileName == showingFiles.second.fileName) {
                showingFiles.first.fileName
            } else {
                "${showingFiles.first.fileName} ↔ ${showingFiles.second.fileName}"
            },
            onBack = onClose,
            subtitle = "${showingFiles.first.refLabel} ↔ ${showingFiles.second.refLabel}",
            monospaceTitle = true,
            actions = {
                IconButton(
                    onClick = onSwap,
                    // 계산 중(`session`이 없는 때)에는 뒤집을 수 없다.
                    enabled = session != null,
                ) {
                    // The action shows a plain arrow glyph as its only content and has no content
                    // description.
                    Text(text = "⇄")
                }
            },
        )
        // The caution banner shows if either side was truncated, so a comparison over partial
        // content is always flagged.
        if (showingFiles.first.isTruncated || showingFiles.second.isTruncated) {
            CautionBanner(text = stringResource(R.string.compare_truncated))
        }
        // 넓은 화면에서는 좌·우를 한 줄에 나란히, 좁은 화면에서는 위·아래로 적는다.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The breakpoint is checked against this box's own maxWidth, not the screen width.
            val sideBySide = maxWidth >= WideLayoutBreakpoint
            Column(modifier = Modifier.fillMaxSize()) {
                if (sideBySide) {
                    // The header row appears only in side-by-side mode, because stacked cells
                    // carry only their line number and marker.
                    SideHeaders(left = showingFiles.first, right = showingFiles.second)
                }
                when {
                    // The null check comes first, so the later branches can read
                    // session.differences without a null check.
                    session == null -> CenteredLoading(
                        label = stringResource(R.string.compare_working),
                    )
                    // An empty differences list counts as identical and shows a message instead of
                    // the row list.
                    session.differences.isEmpty() -> CenteredMessage(
                        message = stringResource(R.string.compare_identical),
                    )
                    else -> CompareList(
                        session = session,
                        fontSizeSp = fontSizeSp,
                        sideBySide = sideBySide,
                        listState = listState,
                    )
                }
            }
        }
        // 현재 위치: 기준 줄까지 지나온 다른 줄의 개수.
        val currentIndex by remember(session) {
            // derivedStateOf reads firstVisibleItemIndex, so the toolbar recomposes only when the
            // count changes, not on every scroll frame. For example, with differences [3, 10, 40]
            // and the first visible item at 9, the reference row is 11 and the count is 2.
            derivedStateOf {
                if (session == null) 0
                else session.differences.count { it <= listState.firstVisibleItemIndex + CONTEXT_ROWS }
            }
        }
        // The summary stays null while working or when nothing differs, and the toolbar then shows
        // an empty middle text.
        val summary = session?.takeIf { it.differences.isNotEmpty() }?.let {
            stringResource(R.string.compare_summary, it.differences.size)
        }
        // This flag enables or disables both jump buttons, so they are off during loading and for
        // identical files.
        val hasDifferences = session?.differences?.isNotEmpty() == true
        // The lambda is remembered on its inputs, so the toolbar gets the same instance across
        // recompositions. It picks the last difference strictly above the reference row. With the
        // first visible item at 8 (reference 10) and differences [3, 10, 40], it targets 3 and
        // scrolls to index 1. That leaves CONTEXT_ROWS rows of context above the target. The
        // coerceAtLeast(0) stops a difference at row 0 or 1 from producing a negative index.
        val previous: () -> Unit = remember(session, listState, scope) {
            {
                session?.differences?.lastOrNull { it < listState.firstVisibleItemIndex + CONTEXT_ROWS }
                    ?.let { target -> scope.launch { listState.animateScrollToItem((target - CONTEXT_ROWS).coerceAtLeast(0)) } }
            }
        }
        // This mirrors previous, picking the first difference strictly below the reference row. In
        // the same example it targets 40 and scrolls to 38. A difference sitting exactly on the
        // reference row counts as the current one, so neither jump selects it. If no target
        // exists, the null chain skips the scroll and the press does nothing.
        val next: () -> Unit = remember(session, listState, scope) {
            {
                session?.differences?.firstOrNull { it > listState.firstVisibleItemIndex + CONTEXT_ROWS }
                    ?.let { target -> scope.launch { listState.animateScrollToItem((target - CONTEXT_ROWS).coerceAtLeast(0)) } }
            }
        }
        // The position is passed even when it is 0, but the toolbar shows it only alongside a
        // non-null summary.
        CompareToolbar(
            summary = summary,
            position = currentIndex,
            canJump = hasDifferences,
            onPrevious = previous,
            onNext = next,
        )
    }
}

/** 좌·우 파일을 각각 적는 두 칸 헤더 막대. */
@Composable
private fun SideHeaders(
    left: ComparedFile,
    right: ComparedFile,
) {
    // IntrinsicSize.Min sizes the row to its taller column, so the 1dp divider's fillMaxHeight
    // matches both headers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        SideHeader(side = R.string.compare_side_left, file = left, modifier = Modifier.weight(1f))
        // 두 칸 사이의 세로 구분선.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        SideHeader(side = R.string.compare_side_right, file = right, modifier = Modifier.weight(1f))
    }
    // The bottom divider sits outside the Row, so it spans the full width beneath both header
    // cells.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** 헤더 한 칸 — 윗줄은 쪽 표지와 경로, 아랫줄은 저장소 이름과 참조. */
@Composable
private fun SideHeader(
    side: Int,
    file: ComparedFile,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The top line reads as the side label, a middle dot, then the path, cut with an ellipsis
        // to one line.
        Text(
            text = "${stringResource(side)} · ${file.path}",
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The second line formats the repository name and ref through a string resource, so its
        // wording and order come from that resource.
        Text(
            text = stringResource(R.string.compare_side_label, file.repository.name, file.refLabel),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * 줄이 정렬된 비교 목록.
 *
 * @param sideBySide 참이면 좌·우 셀을 한 행에 나란히, 거짓이면 좌(위)·우(아래) 순서로 적는다.
 */
@Composable
private fun CompareList(
    session: CompareSession,
    fontSizeSp: Int,
    sideBySide: Boolean,
    listState: LazyListState,
) {
    val syntaxColors = rememberCodeSyntaxColors()
    // The syntax language is chosen from the left path alone, and both sides are highlighted with
    // it.
    val language = remember(session.left.path) { languageOf(session.left.path) }
    // The line height is 1.5 times the font size; for example, a font size of 14 gives 21sp.
    val textStyle = remember(syntaxColors.text, fontSizeSp) {
        TextStyle(
            color = syntaxColors.text,
            fontSize = fontSizeSp.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = (fontSizeSp * 1.5f).sp,
        )
    }
    // 줄 번호 칸 너비 — 가장 긴 줄 번호의 자릿수만큼의 글자 폭에 여백을 더한다.
    val textMeasurer = rememberTextMeasurer()
    // The width of one "0" in the monospace style is the unit for both the number column and the
    // wrap indent. It is measured again only when textStyle changes.
    val characterWidthPx = remember(textStyle) {
        textMeasurer.measure("0", textStyle).size.width.toFloat()
    }
    // The digit count comes from the longer side's line count. The largest shown number is that
    // count, since numbers are 1-based. For example, 1000 lines gives 4 digits.
    val digitCount = maxOf(session.leftLines.size, session.rightLines.size).toString().length
    // For example, 4 digits at 8px each is 32px converted to dp, plus 18dp of padding room.
    val numberWidth = with(LocalDensity.current) { (characterWidthPx * digitCount).toDp() } + 18.dp
    val cellStyle = CellStyle(textStyle, characterWidthPx, numberWidth, language)
    // The whole list is selectable, and DisableSelection inside each cell keeps line numbers and
    // markers out of copied text.
    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp),
        ) {
            // Rows are keyed by their position, so item identity follows the index and not the row
            // content.
            items(session.rows.size, key = { it }) { index ->
                val row = session.rows[index]
                // row.left and row.right index directly into the line lists, and null means that
                // side has no line for this row.
                val leftText = row.left?.let { session.leftLines[it] }
                val rightText = row.right?.let { session.rightLines[it] }
                // In side-by-side mode both cells are always composed, and a missing side becomes
                // a filled placeholder so the columns stay aligned.
                if (sideBySide) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            // 두 셀의 높이를 더 높은 쪽에 맞춘다.
                            .height(IntrinsicSize.Min),
                    ) {
                        CompareCell(
                            text = leftText,
                            lineNumber = row.left,
                            kind = row.kind,
                            isLeft = true,
                            style = cellStyle,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.outlineVariant),
                        )
                        CompareCell(
                            text = rightText,
                            lineNumber = row.right,
                            kind = row.kind,
                            isLeft = false,
                            style = cellStyle,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // In stacked mode a SAME row prints only its left line, while any other
                        // row prints each present side. A CHANGED row with both sides therefore
                        // takes two stacked cells.
                        if (row.kind == CompareRowKind.SAME) {
                            // 같은 줄은 왼쪽 줄 하나만 적는다.
                            CompareCell(
                                text = leftText,
                                lineNumber = row.left,
                                kind = row.kind,
                                isLeft = true,
                                style = cellStyle,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // 다른 줄은 있는 쪽만 적는다.
                            leftText?.let {
                                CompareCell(
                                    text = it,
                                    lineNumber = row.left,
                                    kind = row.kind,
                                    isLeft = true,
                                    style = cellStyle,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            rightText?.let {
                                CompareCell(
                                    text = it,
                                    lineNumber = row.right,
                                    kind = row.kind,
                                    isLeft = false,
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
 * 비교 목록의 셀 하나 — 줄 번호·표지와 줄바꿈되는 구문 강조 본문.
 * [text]나 [lineNumber]가 null이면 그쪽에 없는 줄이므로 빈 칸만 채운다.
 */
@Composable
private fun CompareCell(
    text: String?,
    lineNumber: Int?,
    kind: CompareRowKind,
    isLeft: Boolean,
    style: CellStyle,
    modifier: Modifier,
) {
    // A missing side draws only a background that fills the given modifier's size. In side-by-side
    // rows that includes fillMaxHeight, so it matches the neighbouring cell.
    if (text == null || lineNumber == null) {
        Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant))
        return
    }
    val syntaxColors = rememberCodeSyntaxColors()
    // The when covers every row kind without an else, so adding a kind forces a choice of
    // background here.
    val rowBackground = when (kind) {
        CompareRowKind.SAME -> Color.Transparent
        CompareRowKind.CHANGED -> UBGiteaTheme.colors.warningContainer
        CompareRowKind.LEFT_ONLY -> MaterialTheme.colorScheme.errorContainer
        CompareRowKind.RIGHT_ONLY -> UBGiteaTheme.colors.successContainer
    }
    // 표지는 색만으로 구분하지 않도록 기호와 접근성 설명을 함께 둔다.
    val (marker, markerColor, markerDescription) = when {
        // The marker depends on the side and not the kind, so a CHANGED row shows "−" on its left
        // cell and "+" on its right cell.
        kind == CompareRowKind.SAME -> Triple("", Color.Transparent, null)
        isLeft -> Triple(
            "−",
            MaterialTheme.colorScheme.error,
            stringResource(R.string.compare_side_left),
        )
        else -> Triple(
            "+",
            UBGiteaTheme.colors.success,
            stringResource(R.string.compare_side_right),
        )
    }
    // Highlighting is remembered per line text, language and colors, so scrolling back to a
    // composed row does not repeat the work.
    val highlighted = remember(text, style.language, syntaxColors) {
        highlightLine(text, style.language, syntaxColors)
    }
    // 줄바꿈된 뒷줄은 앞 공백(탭은 4칸) 너비에 4칸을 더한 만큼 들여 쓴다.
    val codeIndent = with(LocalDensity.current) {
        // Tabs count as 4 cells and spaces as 1; for example, a tab plus two spaces gives 6 cells,
        // plus 4, for an indent of 10 character widths.
        val leadingCells = text.takeWhile { it == ' ' || it == '\t' }.fold(0) { cells, c -> cells + if (c == '\t') 4 else 1 }
        (style.characterWidthPx * (leadingCells + 4)).toSp()
    }
    Row(
        modifier = modifier.background(rowBackground),
        verticalAlignment = Alignment.Top,
    ) {
        // 줄 번호와 표지는 본문을 선택할 때 함께 선택되지 않게 한다.
        DisableSelection {
            // The line index is 0-based, so 1 is added for display. The number is right-aligned
            // within the width shared by every cell.
            Text(
                text = "${lineNumber + 1}",
                modifier = Modifier.width(style.numberWidth).padding(end = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                maxLines = 1,
                style = style.text,
            )
            Text(
                text = marker,
                modifier = Modifier.width(16.dp).semantics {
                    // The description is set only when present, so SAME rows, whose marker is
                    // empty, add no accessibility text.
                    markerDescription?.let { contentDescription = it }
                },
                color = markerColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = style.text,
            )
        }
        // weight(1f) gives the code the width left after the number and marker columns. The
        // restLine indent applies only to wrapped continuation lines.
        Text(
            text = highlighted,
            modifier = Modifier.weight(1f).padding(start = 0.dp, end = 10.dp),
            softWrap = true,
            style = style.text.copy(
                textIndent = TextIndent(firstLine = 0.sp, restLine = codeIndent),
            ),
        )
    }
}

/**
 * 화면 아래의 비교 도구막대 — 이전 버튼, 가운데의 현재 위치와 요약 문장(`7 / …`), 다음 버튼.
 *
 * [canJump]가 거짓이면 두 버튼을 끈다.
 */
@Composable
private fun CompareToolbar(
    summary: String?,
    position: Int,
    canJump: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // The toolbar is drawn in every non-None state, with disabled buttons and blank middle text
    // until differences exist.
    Surface(
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CompareTool(
                    icon = R.drawable.ic_ub_chevron_up,
                    label = R.string.compare_previous,
                    enabled = canJump,
                    modifier = Modifier.weight(1f),
                    onClick = onPrevious,
                )
                // The middle text joins the position and the formatted summary with a slash, and
                // shows nothing when summary is null.
                Text(
                    text = if (summary != null) "$position / $summary" else "",
                    modifier = Modifier.weight(1.4f),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                CompareTool(
                    icon = R.drawable.ic_ub_chevron_down,
                    label = R.string.compare_next,
                    enabled = canJump,
                    modifier = Modifier.weight(1f),
                    onClick = onNext,
                )
            }
        }
    }
}

/**
 * A vertical button with an icon and a label below it. The label text names the button, so the
 * icon has no content description. Its clickable is disabled, and both are tinted with the outline
 * color, when enabled is false.
 */
@Composable
private fun CompareTool(
    icon: Int,
    label: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val tint = if (enabled) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.outline
    }
    // The clip comes before clickable, so the press indication is bounded by the rounded shape.
    // The 52dp minimum height applies before the inner padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Box(
            modifier = Modifier.height(30.dp),
            contentAlignment = Alignment.Center,
        ) {
            UBIcon(
                res = icon,
                contentDescription = null,
                tint = tint,
                size = 22.dp,
            )
        }
        Text(
            text = stringResource(label),
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** 경로에 맞는 구문 언어. 경로가 유효하지 않으면 [SyntaxLanguage.PLAIN]으로 둔다. */
private fun languageOf(path: String): SyntaxLanguage =
    try {
        // Only IllegalArgumentException from building the path falls back to PLAIN, and any other
        // exception propagates to the caller.
        syntaxLanguageForPath(RepositoryPath.of(path))
    } catch (_: IllegalArgumentException) {
        SyntaxLanguage.PLAIN
    }
