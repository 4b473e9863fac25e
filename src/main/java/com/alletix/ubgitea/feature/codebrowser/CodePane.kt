package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.CodeSymbol
import com.alletix.ubgitea.feature.codebrowser.content.SearchMatch
import com.alletix.ubgitea.feature.codebrowser.content.SymbolKind
import com.alletix.ubgitea.feature.codebrowser.content.extractSymbols
import com.alletix.ubgitea.feature.codebrowser.content.highlightLines
import com.alletix.ubgitea.feature.codebrowser.content.nameRangeOf
import com.alletix.ubgitea.feature.codebrowser.content.rememberCodeSyntaxColors
import com.alletix.ubgitea.feature.codebrowser.content.syntaxLanguageForPath
import com.alletix.ubgitea.feature.codebrowser.content.wordAt
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * Example: 14sp text gets a 21sp line height.
 */
private const val LINE_HEIGHT_FACTOR = 1.5F // lineHeight = fontSizeSp * 1.5

/** 들여쓰기 너비를 셀 때 탭 한 개가 차지하는 글자 수. */
private const val TAB_WIDTH: Int = 4

/**
 * [text]를 [CodeDocument]로 들인다(구문 색칠 + 심볼 스캔). 초기 값은 평문(빠름)이고
 * 색칠은 백그라운드 [Dispatchers.Default]에서 끝나 [produceState]가 채운다. [path]가 바뀌면 다시
 * 시작해 옛 파일 것이 새 파일 뷰에 하이라이트되지 않게 한다.
 */
@Composable
fun rememberCodeDocument(path: RepositoryPath, text: String): CodeDocument {
    val colors = rememberCodeSyntaxColors()
    // 문법은 경로에 따라만 달라진다 — 파일마다 한 번만 판별.
    val language = remember(path) { syntaxLanguageForPath(path) }
    // Trailing "\r" is stripped so CRLF files match LF ones. Empty text still yields one empty
    // line, and a trailing newline adds a final empty line.
    val lines = remember(text) { text.split("\n").map { it.removeSuffix("\r") } }
    // Keyed on path as well, so two files with identical text still get separate documents.
    val plain = remember(path, lines) {
        CodeDocument(
            path = path,
            language = language,
            lines = lines,
            highlighted = lines.map(::AnnotatedString),
            symbols = emptyList(),
            longestLineLength = lines.maxOfOrNull { it.length } ?: 0,
        )
    }
    // The producer is keyed on plain and colors, so it restarts for a new path, new text or a
    // theme change. Until it finishes, the value stays the previous document. longestLineLength is
    // reused from plain rather than rescanned.
    val doc by produceState(plain, plain, colors) {
        value = withContext(Dispatchers.Default) {
            CodeDocument(
                path = path,
                language = language,
                lines = lines,
                highlighted = highlightLines(lines, language, colors),
                symbols = extractSymbols(lines, language),
                longestLineLength = plain.longestLineLength,
            )
        }
    }
    // 색칠된 문서가 아직 현재 경로·줄에 대한 것이 아니면 평문을 보여 준다.
    return if (doc.path == path && doc.lines === lines) doc else plain
}

@Composable
internal fun CodePane(
    document: CodeDocument,
    listState: LazyListState,
    wordWrap: Boolean,
    fontSizeSp: Int,
    modifier: Modifier = Modifier,
    search: SearchHighlight = SearchHighlight.None,
    /** 강조 배경으로 표시할 줄 인덱스(0부터). */
    focusedLine: Int? = null,
    contentPadding: PaddingValues = PaddingValues(vertical = 8.dp),
    /** null이 아니면 메서드 이름에 밑줄을 긋고, 탭하면 그 심볼로 호출된다. */
    onFunctionTapped: ((CodeSymbol) -> Unit)? = null,
    /** 탭한 단어의 강조 — 찾기 강조와 다른 색으로 칠한다. */
    words: SearchHighlight = SearchHighlight.None,
    onWordTapped: ((String) -> Unit)? = null,
) {
    val colors = rememberCodeSyntaxColors()
    val lines = document.lines
    // Keyed on whether a callback exists, not on the lambda itself, so a fresh lambda each
    // recomposition does not rebuild the map. If two methods share a line, the last one wins.
    val methodsByLine = remember(document.symbols, onFunctionTapped != null) {
        if (onFunctionTapped == null) emptyMap()
        else document.symbols.filter { it.kind == SymbolKind.METHOD }.associateBy { it.line }
    }
    // 기억된 링크·탭 핸들러가 언제나 최신 콜백을 부르도록 한다.
    val onFunctionTappedNow by rememberUpdatedState(onFunctionTapped)
    val onWordTappedNow by rememberUpdatedState(onWordTapped)
    val codeStyle = remember(colors.text, fontSizeSp) {
        TextStyle(
            color = colors.text,
            fontSize = fontSizeSp.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = (fontSizeSp * LINE_HEIGHT_FACTOR).sp,
        )
    }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // 모노스페이스 [codeStyle]의 한 글자 너비 — 거터 너비, 수평 스크롤, 이어지는 줄 들여쓰기의 단위.
    val charWidth = remember(codeStyle) {
        // In a monospace font every glyph has the same advance, so measuring "0" gives the width
        // of any character.
        textMeasurer.measure("0", codeStyle).size.width.toFloat()
    }
    // Sized by the digit count of the last line number. Example: 1234 lines is 4 digits, so 4 ×
    // charWidth plus 24dp.
    val gutterWidth = with(density) {
        (lines.size.toString().length * charWidth).toDp()
    } + GutterPadding
    val gutterColor = MaterialTheme.colorScheme.onSurfaceVariant
    val focusedBg = MaterialTheme.colorScheme.primaryContainer
    val searchColors = searchHitColors()
    val wordColors = wordHitColors()
    // This stays 0 until the first size pass, so the first maxScrollX also counts the gutter as
    // extra room.
    val viewportWidth = remember { mutableIntStateOf(0) }
    val gutterPx = with(density) { gutterWidth.toPx() }
    // 가장 긴 줄 끝에 두 글자만큼 여유를 두고, 뷰포트에서 거터를 뺀 너비를 넘는 만큼만 스크롤한다.
    val maxScrollX = ((document.longestLineLength + 2) * charWidth - (viewportWidth.intValue - gutterPx))
        .coerceAtLeast(0f)
    // 모든 줄이 한 수평 오프셋을 공유한다. 파일이나 줄바꿈 모드가 바뀌면 0으로 돌아간다.
    val scrollX = remember(document.path, wordWrap) { mutableFloatStateOf(0f) }
    // A smaller font or a wider viewport lowers the maximum; the offset follows it down.
    LaunchedEffect(maxScrollX) { scrollX.floatValue = scrollX.floatValue.coerceAtMost(maxScrollX) }
    // [0, maxScrollX] 안에서 실제로 움직인 만큼만 소비하고 나머지는 부모에게 넘긴다.
    val consumeScroll: (Float) -> Float = remember(scrollX, maxScrollX) {
        { delta ->
            val old = scrollX.floatValue
            // A positive delta moves the offset toward 0. The result is the amount actually
            // consumed. Example: old 50, delta -80, max 100 gives new 100 and returns -50, and the
            // remaining -30 goes to the parent.
            val new = (old - delta).coerceIn(0f, maxScrollX)
            scrollX.floatValue = new
            old - new
        }
    }
    // consumeScroll is rebuilt whenever maxScrollX changes, and rememberScrollableState always
    // calls the latest lambda it was given.
    val scrollableState = rememberScrollableState(consumeScroll)

    // 코드 텍스트는 길게 눌러 선택할 수 있다; 줄 번호는 [DisableSelection]으로 뺀다.
    SelectionContainer(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { viewportWidth.intValue = it.width },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
        ) {
            // Rows are keyed by index, so per-row remembered state follows the position, not the
            // line's content.
            items(document.lines.size, key = { it }) { i ->
                val highlighted = document.highlighted.getOrElse(i) { AnnotatedString(lines[i]) }
                // With focusedLine null, no row is highlighted.
                val isFocused = focusedLine != null && i == focusedLine
                val fn = methodsByLine[i]
                val matches = search.byLine[i]
                val wordHits = words.byLine[i]
                // 단어 강조 위에 찾기 강조를 덧칠하고, 메서드 줄이면 이름에 링크를 단다.
                val annotated = remember(
                    highlighted, matches, search.current, wordHits, words.current, fn,
                ) {
                    // Search hits are added after word hits, so where both cover the same range
                    // the search colours win.
                    val base = highlighted
                        .withSearchHits(wordHits, words.current, wordColors)
                        .withSearchHits(matches, search.current, searchColors)
                    if (fn == null) {
                        base
                    } else {
                        val range = fn.nameRangeOf(lines[i])
                        // The link is skipped when the name range does not fit inside the text
                        // being shown.
                        if (range == null || range.last >= base.length) base
                        else buildAnnotatedString {
                            append(base)
                            // The end is exclusive, so one is added to the inclusive range.last.
                            addLink(
                                LinkAnnotation.Clickable(
                                    tag = "function",
                                    styles = TextLinkStyles(
                                        SpanStyle(textDecoration = TextDecoration.Underline),
                                    ),
                                    linkInteractionListener = { onFunctionTappedNow?.invoke(fn) },
                                ),
                                range.first,
                                range.last + 1,
                            )
                        }
                    }
                }
                // 탭 위치를 글자 오프셋으로 바꾸려고 마지막 레이아웃 결과를 담아 둔다.
                val layout = remember { arrayOfNulls<TextLayoutResult>(1) }
                // 짧은 탭이면 그 위치의 단어를 넘긴다.
                val wordTapModifier = if (onWordTapped == null) {
                    Modifier
                } else {
                    // Keyed on i and lines so the handler restarts when a row is reused for
                    // another index or file. The callback itself is read through onWordTappedNow.
                    Modifier.pointerInput(i, lines) {
                        detectQuietTap { pos ->
                            val l = layout[0] ?: return@detectQuietTap
                            lines[i].wordAt(l.getOffsetForPosition(pos))?.let { word ->
                                onWordTappedNow?.invoke(word)
                            }
                        }
                    }
                }
                // focusedLine이면 강조 배경.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isFocused) focusedBg else Color.Transparent),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keeps line numbers out of copied code.
                    DisableSelection {
                        Text(
                            text = (i + 1).toString(),
                            modifier = Modifier.width(gutterWidth).padding(end = GutterGap),
                            style = codeStyle,
                            color = gutterColor,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                        )
                    }
                    // Example: a line starting with two tabs has indent 8, plus 4, so wrapped rows
                    // hang 12 characters in.
                    if (wordWrap) {
                        // 이어지는 줄은 원래 들여쓰기보다 CONTINUATION_INDENT 글자 더 들여 쓴다.
                        val hang = with(density) {
                            ((document.lines[i].indentWidth() + CONTINUATION_INDENT) * charWidth).toSp()
                        }
                        // weight(1f) bounds the width so the text can wrap.
                        Text(
                            text = annotated,
                            modifier = Modifier.weight(1f).padding(end = 16.dp)
                                .then(wordTapModifier),
                            style = codeStyle.copy(textIndent = TextIndent(restLine = hang)),
                            onTextLayout = { layout[0] = it },
                        )
                    } else {
                        // 줄바꿈 없이 한 줄로 두고, 공유 오프셋만큼 옮겨 가로 스크롤한다.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clipToBounds()
                                .scrollable(scrollableState, Orientation.Horizontal),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The offset is read inside the placement lambda, so horizontal
                            // scrolling only re-places the text without recomposing it.
                            // wordTapModifier comes after the offset, so tap positions are local
                            // to the shifted text and map to the right character.
                            Text(
                                text = annotated,
                                // 가용 너비에 묶이지 않게 재고, 넘친 부분은 clipToBounds가 가린다.
                                modifier = Modifier
                                    .offset { IntOffset(-scrollX.floatValue.roundToInt(), 0) }
                                    .wrapContentWidth(Alignment.Start, unbounded = true)
                                    .then(wordTapModifier),
                                style = codeStyle,
                                softWrap = false,
                                maxLines = 1,
                                onTextLayout = { layout[0] = it },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** [listState]에서 첫 번째로 보이는 줄 인덱스를 따르는 파생 state. */
@Composable
fun rememberFirstVisibleLine(listState: LazyListState): State<Int> =
    remember(listState) { derivedStateOf { listState.firstVisibleItemIndex } }

/** 다크/라이트 테마에 맞춘 찾기 강조 색. */
@Composable
private fun searchHitColors(): SearchHitColors {
    // Colours are rebuilt only when the theme switches between dark and light.
    val dark = UBGiteaTheme.isDark
    return remember(dark) {
        if (dark) {
            SearchHitColors(
                Color(0xFF5A4713),
                Color(0xFFFFB84D),
                Color(0xFF1A1200),
            )
        } else {
            SearchHitColors(
                Color(0xFFFFE9A8),
                Color(0xFFFFB84D),
                Color(0xFF0E1B2C),
            )
        }
    }
}

/** 탭한 단어 강조 색 — 찾기 강조와 구별되는 초록 계열. */
@Composable
private fun wordHitColors(): SearchHitColors {
    val dark = UBGiteaTheme.isDark
    return remember(dark) {
        if (dark) {
            SearchHitColors(
                Color(0xFF1F4D2E),
                Color(0xFF3FA866),
                Color(0xFF041A0B),
            )
        } else {
            SearchHitColors(
                Color(0xFFC8F0D2),
                Color(0xFF6FD08C),
                Color(0xFF0E1B2C),
            )
        }
    }
}

/**
 * 움직이지 않고 길게 누르지도 않은 탭이면 [onTap]에 손을 뗀 위치를 준다.
 * 누름을 소비하지 않아 [SelectionContainer]의 길게 눌러 선택이 그대로 동작한다.
 */
private suspend fun PointerInputScope.detectQuietTap(
    onTap: (Offset) -> Unit,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a tap still be seen when another handler, such as a link,
        // has consumed the press.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A cancelled gesture returns null and produces no tap.
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        val moved = (up.position - down.position).getDistance() > viewConfiguration.touchSlop
        // A press held past the long-press timeout is treated as a selection gesture, not a tap.
        val longPressed = up.uptimeMillis - down.uptimeMillis > viewConfiguration.longPressTimeoutMillis
        if (!moved && !longPressed) onTap(up.position)
    }
}

/** 한 줄 [matches]의 범위에 배경색을 칠한다 — [current]는 강조 배경과 대비되는 글자색으로. */
private fun AnnotatedString.withSearchHits(
    matches: List<SearchMatch>?,
    current: SearchMatch?,
    colors: SearchHitColors,
): AnnotatedString {
    // With no matches, the same instance is returned unchanged.
    if (matches.isNullOrEmpty()) return this
    val base = this
    return buildAnnotatedString {
        append(base)
        for (match in matches) {
            // Matches that run past the end of the text are skipped.
            if (match.end > base.length) continue
            addStyle(
                if (match == current) SpanStyle(background = colors.current, color = colors.onCurrent)
                else SpanStyle(background = colors.other),
                match.start,
                match.end,
            )
        }
    }
}

/** 줄바꿈된 이어지는 줄에 더하는 들여쓰기(글자 수). */
private const val CONTINUATION_INDENT = 4

// 줄 앞 공백의 너비(글자 수); 탭은 TAB_WIDTH로 센다.
private fun String.indentWidth(): Int {
    var width = 0
    // Each tab counts 4 regardless of its column. Example: "\t  x" gives 6.
    for (c in this) {
        when (c) {
            ' ' -> width += 1
            '\t' -> width += TAB_WIDTH
            else -> return width
        }
    }
    // A line made only of spaces and tabs returns its full width.
    return width
}

/** 줄 번호 열 너비에 더하는 여백. */
private val GutterPadding = 24.dp

/** 거터 번호 열과 코드 본문 사이 간격. */
private val GutterGap = 10.dp
