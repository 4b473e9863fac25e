/*
 * Shows a branch as two swipeable tabs, files and history, each rendered from caller-supplied UI
 * state. The pager's current page and the two states decide what is drawn. A file-level code
 * browser on the files page, or an open file diff on the history page, replaces the whole screen.
 * Otherwise it shows a top bar, a tab row and the pager. Every user action goes to a callback; the
 * screen itself keeps only the pager position and a coroutine scope for animated tab switches.
 */
package com.alletix.ubgitea.feature.branchdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.alletix.ubgitea.R
import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.TreeEntry
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserScreen
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserUiState
import com.alletix.ubgitea.feature.codebrowser.CodeViewerPreferences
import com.alletix.ubgitea.feature.codebrowser.FileViewerScreen
import com.alletix.ubgitea.feature.codebrowser.isFileLevel
import com.alletix.ubgitea.feature.history.FileDiffScreen
import com.alletix.ubgitea.feature.history.HistoryScreen
import com.alletix.ubgitea.feature.history.HistoryUiState
import com.alletix.ubgitea.feature.history.showsFileDiff
import com.alletix.ubgitea.ui.components.ScreenTopBar
import kotlinx.coroutines.launch

/**
 * Page indices must match the order of the tab titles list below and the pager's when branches,
 * and together they account for the page count of 2.
 */
private const val FILES_PAGE = 0
private const val COMMIT_PAGE = 1

@Composable
fun BranchDetailScreen(
    owner: String,
    name: String,
    ref: String,
    codeBrowserState: CodeBrowserUiState,
    codeViewerPreferences: CodeViewerPreferences,
    onEntrySelected: (TreeEntry) -> Unit,
    onBreadcrumbSelected: (RepositoryPath) -> Unit,
    onRetryCodeBrowser: () -> Unit,
    onCodeBrowserBack: () -> Unit,
    onNavigateImage: (Int) -> Unit,
    onSetCodeWordWrap: (Boolean) -> Unit,
    onSetCodeFontSize: (Int) -> Unit,
    onOpenSibling: (RepositoryPath, String?) -> Unit,
    onToggleFolder: (RepositoryPath) -> Unit,
    onLoadCounterpart: () -> Unit,
    historyState: HistoryUiState,
    onCommitSelected: (CommitSummary) -> Unit,
    onHistoryNextPage: () -> Unit,
    onHistoryPreviousPage: () -> Unit,
    onRetryHistoryList: () -> Unit,
    onRetryHistoryDetail: () -> Unit,
    onRetryPatch: () -> Unit,
    onFileSelected: (FileChange) -> Unit,
    onShowAdjacentFile: (Int) -> Unit,
    onClearFileSelection: () -> Unit,
    onHistoryBackToList: () -> Unit,
    onHistoryBack: () -> Unit,
    onViewWorkItems: () -> Unit,
    onClose: () -> Unit,
    onAuthenticationExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pager state is created before either early return, so the chosen page is kept while a
    // full-screen viewer or diff replaces the tabs, and the same page comes back when it closes.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // animateScrollToPage suspends, so tab clicks launch it in this composition-bound scope rather
    // than calling it from onClick directly.
    val coroutineScope = rememberCoroutineScope()
    // Both conditions are needed, since a file-level browser state alone does not take over the
    // screen. If the user is on the history page while the browser is at file level, the tabbed
    // layout still shows.
    if (pagerState.currentPage == FILES_PAGE && codeBrowserState.isFileLevel) {
        FileViewerScreen(
            state = codeBrowserState,
            viewerPreferences = codeViewerPreferences,
            onBack = onCodeBrowserBack,
            onRetry = onRetryCodeBrowser,
            onAuthenticationExpired = onAuthenticationExpired,
            onNavigateImage = onNavigateImage,
            onSetWordWrap = onSetCodeWordWrap,
            onSetFontSize = onSetCodeFontSize,
            onOpenSibling = onOpenSibling,
            onToggleFolder = onToggleFolder,
            onEntrySelected = onEntrySelected,
            onLoadCounterpart = onLoadCounterpart,
            modifier = modifier,
        )
        // Returning here skips the top bar, tabs and pager entirely; the file viewer supplies its
        // own back handling through onCodeBrowserBack.
        return
    }
    // The is check smart-casts the historyState parameter to CommitDetailContent, which
    // FileDiffScreen requires. Closing the diff clears the file selection instead of leaving
    // commit detail.
    if (pagerState.currentPage == COMMIT_PAGE && historyState is HistoryUiState.CommitDetailContent && historyState.showsFileDiff) {
        // The diff uses the code viewer's font size preference, so changing it in the file viewer
        // also affects diffs.
        FileDiffScreen(
            state = historyState,
            fontSizeSp = codeViewerPreferences.fontSizeSp,
            onShowAdjacentFile = onShowAdjacentFile,
            onClose = onClearFileSelection,
            modifier = modifier,
        )
        return
    }
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar(
            title = name,
            subtitle = stringResource(R.string.branchdetail_subtitle, owner, ref),
            onBack = onClose,
            actions = {
                IconButton(
                    onClick = onViewWorkItems,
                    content = workItemsIcon,
                )
            },
        )

        // The highlighted tab follows pagerState.currentPage, so swiping updates it as well as
        // tapping.
        TabRow(
            selectedTabIndex = pagerState.currentPage,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // The list position becomes the page index: files is 0 and history is 1, matching
            // FILES_PAGE and COMMIT_PAGE.
            listOf(R.string.branchdetail_tab_files, R.string.branchdetail_tab_history).forEachIndexed { index, titleRes ->
                val selected = pagerState.currentPage == index
                // Clicking only starts the scroll animation; selected changes once the pager's
                // current page changes.
                Tab(
                    selected = selected,
                    onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
                    text = {
                        Text(
                            text = stringResource(titleRes),
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                )
            }
        }

        // weight(1f) gives the pager the height left below the top bar and tab row. The caller's
        // modifier is applied to the Column, not here.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page ->
            when (page) {
                // With a page count of 2, the else branch below only ever receives COMMIT_PAGE.
                FILES_PAGE -> CodeBrowserScreen(
                    state = codeBrowserState,
                    onEntrySelected = onEntrySelected,
                    onBreadcrumbSelected = onBreadcrumbSelected,
                    onRetry = onRetryCodeBrowser,
                    onBack = onCodeBrowserBack,
                    onAuthenticationExpired = onAuthenticationExpired,
                )

                else -> HistoryScreen(
                    state = historyState,
                    onCommitSelected = onCommitSelected,
                    onNextPage = onHistoryNextPage,
                    onPreviousPage = onHistoryPreviousPage,
                    onRetryList = onRetryHistoryList,
                    onRetryDetail = onRetryHistoryDetail,
                    onRetryPatch = onRetryPatch,
                    onFileSelected = onFileSelected,
                    onBackToList = onHistoryBackToList,
                    onBack = onHistoryBack,
                    onAuthenticationExpired = onAuthenticationExpired,
                )
            }
        }
    }
}

/**
 * Unlike the checks inside BranchDetailScreen, this ignores the current page. For example, a
 * file-level browser state returns true even while the history tab is showing.
 */
fun isReadingFullScreen(codeBrowserState: CodeBrowserUiState, historyState: HistoryUiState): Boolean =
    codeBrowserState.isFileLevel || historyState.showsFileDiff
