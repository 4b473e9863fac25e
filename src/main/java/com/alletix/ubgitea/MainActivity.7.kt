package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alletix.ubgitea.core.update.AppUpdateUiState
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import com.alletix.ubgitea.domain.notifications.NotificationSummary
import com.alletix.ubgitea.domain.workitems.WorkItemHit
import com.alletix.ubgitea.feature.branchdetail.BranchDetailScreen
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserUiState
import com.alletix.ubgitea.feature.codebrowser.CodeReferenceKind
import com.alletix.ubgitea.feature.codebrowser.CodeViewerPreferences
import com.alletix.ubgitea.feature.compare.CompareScreen
import com.alletix.ubgitea.feature.history.HistoryUiState
import com.alletix.ubgitea.feature.home.HomeDestination
import com.alletix.ubgitea.feature.home.HomeScreen
import com.alletix.ubgitea.feature.home.HomeUiState
import com.alletix.ubgitea.feature.notifications.NotificationsScreen
import com.alletix.ubgitea.feature.notifications.NotificationsUiState
import com.alletix.ubgitea.feature.settings.SettingsScreen
import com.alletix.ubgitea.feature.settings.SettingsUiState
import com.alletix.ubgitea.feature.work.WorkScreen
import com.alletix.ubgitea.feature.work.WorkUiState
import com.alletix.ubgitea.feature.workbench.WorkbenchUiState
import com.alletix.ubgitea.feature.workitems.WorkItemsScreen
import com.alletix.ubgitea.feature.workitems.WorkItemsUiState
import com.alletix.ubgitea.ui.components.heldWhilePushedIn
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.shell.AppTab

// Draws the screen for each navigation route, wired to the view models and
// state the activity owns.
//
// Declared elsewhere in this class and used here: the view model properties
// (codeBrowserViewModel, historyViewModel, workItemsViewModel, workViewModel,
// homeViewModel, settingsViewModel, notificationsViewModel, workbenchViewModel,
// updateViewModel), openUpdateAsset, the navigation helpers push, pop and
// selectTab, and the state readers homeStateOf, workStateOf, workbenchStateOf,
// settingsStateOf, notificationsStateOf, workItemsStateOf, historyStateOf,
// codeBrowserStateOf, updateStateOf and titleOf.
class MainActivity : ComponentActivity() {
    companion object {
                /**
                 * Draws the screen for the given route inside a full-size box anchored top-start.
                 * Because this sits in the companion object, the activity arrives as a parameter
                 * and every view model is reached through it. Callbacks are wrapped in remember so
                 * each recomposition hands the screens the same lambda instances. A remember with
                 * no keys evaluates its bound reference once for this position in the composition,
                 * so it keeps pointing at the view model instance it first saw.
                 */
                @Composable
                private fun routeContent(
                    route: Route,
                    activity: MainActivity,
                    tabState: MutableState<AppTab>,
                    homeState: State<HomeUiState>,
                    workState: State<WorkUiState>,
                    workbenchState: State<WorkbenchUiState>,
                    settingsState: State<SettingsUiState>,
                    notificationsState: State<NotificationsUiState>,
                    workItemsState: State<WorkItemsUiState>,
                    historyState: State<HistoryUiState>,
                    codeBrowserState: State<CodeBrowserUiState>,
                    codeViewerPreferences: CodeViewerPreferences,
                    updateState: State<AppUpdateUiState>,
                    titleState: MutableState<String>,
                    accountLabel: String,
                    showBadge: Boolean,
                    onAction: () -> Unit,
                    repositoryRoute: @Composable () -> Unit,
                    onExitApp: () -> Unit,
                ) {
                    // Every route draws into the same full-size box, so screens start at the
                    // top-left corner and never share space with one another.
                    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                        when (route) {
                            Route.Home -> {
                                val uiState = homeStateOf(homeState)
                                val title = titleOf(titleState)
                                // The navigation lambda is keyed by tabState and activity because
                                // it captures both. The view model references after it are keyed
                                // by nothing and are created once.
                                HomeScreen(
                                    uiState,
                                    title,
                                    accountLabel,
                                    showBadge,
                                    remember(
                                        tabState,
                                        activity
                                    ) {
                                        { destination: HomeDestination ->
                                            when (destination) {
                                                // Repositories is a tab of its own, so this switches
                                                // tabs instead of pushing a route on the current
                                                // stack.
                                                HomeDestination.Repositories -> selectTab(
                                                    tabState,
                                                    AppTab.REPOSITORIES
                                                )

                                                is HomeDestination.Work -> {
                                                    // The work view model gets the destination's scope
                                                    // and type before the tab switch, so the Work tab
                                                    // opens on that filter.
                                                    activity.workViewModel.open(
                                                        destination.scope,
                                                        destination.type
                                                    )
                                                    selectTab(
                                                        tabState,
                                                        AppTab.WORK
                                                    )
                                                }

                                                is HomeDestination.Branch -> push(
                                                    tabState,
                                                    Route.BranchDetail(
                                                        destination.owner,
                                                        destination.name,
                                                        (if (destination.isTag) CodeReferenceKind.TAG else CodeReferenceKind.BRANCH).name,
                                                        destination.ref
                                                    )
                                                )

                                                is HomeDestination.WorkItem -> push(
                                                    tabState,
                                                    Route.WorkItems(
                                                        destination.owner,
                                                        destination.name,
                                                        destination.number,
                                                        destination.isPullRequest
                                                    )
                                                )
                                            }
                                        }
                                    },
                                    remember { activity.homeViewModel::selectScope },
                                    remember { activity.homeViewModel::selectFilter },
                                    remember { activity.homeViewModel::toggleSection },
                                    remember { activity.homeViewModel::updateQuery },
                                    remember { activity.homeViewModel::refresh },
                                    remember { activity.homeViewModel::loadMore },
                                    remember(tabState) {
                                        { push(tabState, Route.Settings) }
                                    },
                                    onAction,
                                    onAction,
                                )
                            }

                            // A search hit pushes a work item route built from the hit's
                            // repository owner and name plus its number and pull request flag.
                            Route.Work -> {
                                val uiState = workStateOf(workState)
                                val title = titleOf(titleState)
                                WorkScreen(
                                    uiState,
                                    title,
                                    accountLabel,
                                    remember { activity.workViewModel::updateQuery },
                                    remember { activity.workViewModel::toggleRepository },
                                    remember { activity.workViewModel::toggleKind },
                                    remember(
                                        tabState
                                    ) {
                                        { hit: WorkItemHit ->
                                            push(
                                                tabState,
                                                Route.WorkItems(
                                                    hit.repository.owner,
                                                    hit.repository.name,
                                                    hit.number,
                                                    hit.isPullRequest
                                                )
                                            )
                                        }
                                    },
                                    remember { activity.workViewModel::search },
                                    remember { activity.workViewModel::refresh },
                                    remember { activity.workViewModel::loadMore },
                                    remember(tabState) {
                                        { push(tabState, Route.Settings) }
                                    },
                                    onAction,
                                    onAction,
                                )
                            }

                            // The repositories content is built by the caller and passed in as a
                            // composable, so this branch only calls it.
                            Route.Repositories -> repositoryRoute()
                            Route.Settings -> {
                                val uiState = settingsStateOf(settingsState)
                                // The theme and color mode setters are bound once and passed ahead
                                // of the title, matching the order of SettingsScreen's parameters.
                                val selectedMode = remember { activity.settingsViewModel::selectThemeMode }
                                val selectedColorMode = remember { activity.settingsViewModel::selectColorMode }
                                val title = titleOf(titleState)
                                // Back from settings pops the stack instead of selecting a tab,
                                // since settings is always reached by a push here.
                                SettingsScreen(
                                    uiState,
                                    selectedMode,
                                    selectedColorMode,
                                    title,
                                    accountLabel,
                                    remember { activity.settingsViewModel::selectDefaultTab },
                                    remember { activity.settingsViewModel::selectCodeWrap },
                                    remember { activity.settingsViewModel::selectCodeFontSize },
                                    onAction,
                                    remember(
                                        tabState
                                    ) { { pop(tabState) } },
                                    updateState = updateStateOf(updateState),
                                    onClearUpdateError = remember { activity.updateViewModel::clearError },
                                    onOpenUpdateAsset = remember { activity::openUpdateAsset },
                                )
                            }

                            // Opening a notification pushes a work item route. Its pull request
                            // flag is true only for PULL_REQUEST subjects; every other subject
                            // type opens as a plain issue.
                            Route.Notifications -> {
                                val uiState = notificationsStateOf(notificationsState)
                                val onShowAll = remember { activity.notificationsViewModel::showAll }
                                val title = titleOf(titleState)
                                NotificationsScreen(
                                    uiState,
                                    onShowAll,
                                    remember { activity.notificationsViewModel::showUnreadOnly },
                                    remember(
                                        tabState
                                    ) {
                                        { notification: NotificationSummary ->
                                            push(
                                                tabState,
                                                Route.WorkItems(
                                                    notification.repositoryOwner,
                                                    notification.repositoryName,
                                                    notification.subjectNumber,
                                                    notification.subjectType == NotificationSubjectType.PULL_REQUEST
                                                )
                                            )
                                        }
                                    },
                                    remember { activity.notificationsViewModel::refresh },
                                    remember { activity.notificationsViewModel::loadMore },
                                    remember { activity.notificationsViewModel::markAllRead },
                                    remember(tabState) {
                                        { selectTab(tabState, AppTab.HOME) }
                                    },
                                    onAction,
                                    title,
                                    accountLabel,
                                    remember(
                                        tabState
                                    ) { { push(tabState, Route.Settings) } },
                                    onAction,
                                )
                            }

                            is Route.WorkItems -> {
                                // Keyed by activity and tabState, so a new activity or tab holder
                                // gets a fresh lambda instead of one capturing the old pair. The
                                // view model is closed before the route is popped, so the item's
                                // state is cleared first.
                                val onCloseWorkItems = remember(
                                    activity,
                                    tabState
                                ) {
                                    {
                                        activity.workItemsViewModel.close()
                                        pop(tabState)
                                    }
                                }
                                // Every work item action is bound once to the same view model, so
                                // the callbacks stay stable across recompositions of this route.
                                val uiState = workItemsStateOf(workItemsState)
                                val onRefresh = remember { activity.workItemsViewModel::refresh }
                                val onLoadMore = remember { activity.workItemsViewModel::loadMore }
                                val onSelectTab = remember { activity.workItemsViewModel::selectTab }
                                val onOpenItem = remember { activity.workItemsViewModel::openItem }
                                val onOpenSourceBranch = remember { activity.workItemsViewModel::openSourceBranch }
                                val onOpenTargetBranch = remember { activity.workItemsViewModel::openTargetBranch }
                                val onSelectCheck = remember { activity.workItemsViewModel::selectCheck }
                                val onMarkSourceBranchDeleted =
                                    remember { activity.workItemsViewModel::markSourceBranchDeleted }
                                // Marking the source branch deleted and confirming the deletion
                                // are separate callbacks, each bound to its own view model method.
                                val onConfirmBranchDeleted =
                                    remember { activity.workItemsViewModel::confirmBranchDeleted }
                                // With a work item open, going back closes it; otherwise it returns to the list.
                                val onBackToList = if (route.number != null) onCloseWorkItems else remember {
                                    activity.workItemsViewModel::backToList
                                }
                                WorkItemsScreen(
                                    uiState,
                                    onRefresh,
                                    onLoadMore,
                                    onSelectTab,
                                    onOpenItem,
                                    onOpenSourceBranch,
                                    onOpenTargetBranch,
                                    onSelectCheck,
                                    onMarkSourceBranchDeleted,
                                    onConfirmBranchDeleted,
                                    onBackToList,
                                    onCloseWorkItems,
                                    onAction,
                                )
                            }

                            is Route.BranchDetail -> {
                                // Owner, name and ref are read from the route on each
                                // recomposition, so the screen always shows the route's current
                                // values.
                                val owner = route.owner
                                val name = route.name
                                val ref = route.ref
                                // Both the code browser state and the history state go through
                                // heldWhilePushedIn before reaching the branch detail screen.
                                val uiState = heldWhilePushedIn(codeBrowserStateOf(codeBrowserState))
                                val onSelectRepositoryReference =
                                    remember { activity.codeBrowserViewModel::selectRepositoryReference }
                                val onLoadMoreBranches = remember { activity.codeBrowserViewModel::loadMoreBranches }
                                val onLoadMoreTags = remember { activity.codeBrowserViewModel::loadMoreTags }
                                val onNavigateUp = remember(
                                    activity
                                ) {
                                    {
                                        // A false result from navigateUp leads to the app exit
                                        // callback instead of a back step inside the browser.
                                        if (!activity.codeBrowserViewModel.navigateUp()) {
                                            onExitApp()
                                        }
                                    }
                                }
                                // Directory, file and line count callbacks act on the code browser
                                // view model, and the favorite import and export callbacks act on
                                // the settings view model.
                                val onOpenDirectory = remember { activity.codeBrowserViewModel::openDirectory }
                                val onImportFavoriteRepositories =
                                    remember { activity.settingsViewModel::importFavoriteRepositories }
                                val onBuildFavoriteRepositoriesExport =
                                    remember { activity.settingsViewModel::buildFavoriteRepositoriesExport }
                                val onOpenFile = remember { activity.codeBrowserViewModel::openFile }
                                val onStartCountLines =
                                    remember { activity.codeBrowserViewModel::startCodeLineCount }
                                val onStopCountLines =
                                    remember { activity.codeBrowserViewModel::stopCodeLineCount }
                                // The history panel inside branch detail is driven by the history
                                // view model, not by the code browser view model.
                                val codeHistoryUiState =
                                    heldWhilePushedIn(historyStateOf(historyState))
                                val onHistoryScopeSelected =
                                    remember { activity.historyViewModel::selectScope }
                                val onOpenHistoryFilePicker =
                                    remember { activity.historyViewModel::openFilePicker }
                                val onRefreshHistory =
                                    remember { activity.historyViewModel::refresh }
                                val onLoadMoreHistory =
                                    remember { activity.historyViewModel::loadMore }
                                val onShowHistoryUnifiedDiff =
                                    remember { activity.historyViewModel::showUnifiedDiff }
                                val onShowHistoryFullSource =
                                    remember { activity.historyViewModel::showFullSource }
                                val onToggleHistorySelection =
                                    remember { activity.historyViewModel::toggleSelection }
                                val onSelectHistoryPath =
                                    remember { activity.historyViewModel::selectPath }
                                val onClearHistorySelection =
                                    remember { activity.historyViewModel::clearSelection }
                                val onCompareHistoryWithCurrentCode =
                                    remember { activity.historyViewModel::compareWithCurrentCode }
                                // Keyed by route as well as tabState, so moving to another branch
                                // detail builds a lambda that uses the new owner and name. Only
                                // owner and name go into Route.WorkItems, so the pushed route
                                // opens the repository's list rather than one item.
                                val onOpenCodeWorkItems = remember(tabState, route) {
                                    {
                                        val routeNow = route as Route.BranchDetail
                                        push(
                                            tabState,
                                            Route.WorkItems(routeNow.owner, routeNow.name)
                                        )
                                    }
                                }
                                // onExitApp fills two parameter slots and onAction fills the last
                                // one, so those screen actions all share the same callbacks.
                                BranchDetailScreen(
                                    owner,
                                    name,
                                    ref,
                                    uiState,
                                    codeViewerPreferences,
                                    onSelectRepositoryReference,
                                    onLoadMoreBranches,
                                    onLoadMoreTags,
                                    onNavigateUp,
                                    onOpenDirectory,
                                    onImportFavoriteRepositories,
                                    onBuildFavoriteRepositoriesExport,
                                    onOpenFile,
                                    onStartCountLines,
                                    onStopCountLines,
                                    codeHistoryUiState,
                                    onHistoryScopeSelected,
                                    onOpenHistoryFilePicker,
                                    onRefreshHistory,
                                    onLoadMoreHistory,
                                    onShowHistoryUnifiedDiff,
                                    onShowHistoryFullSource,
                                    onToggleHistorySelection,
                                    onSelectHistoryPath,
                                    onClearHistorySelection,
                                    onCompareHistoryWithCurrentCode,
                                    onExitApp,
                                    onOpenCodeWorkItems,
                                    onExitApp,
                                    onAction,
                                )
                            }

                            Route.Compare -> {
                                // Only the compare part of the workbench state is passed on. The
                                // font size is read from settings state here, so a change in
                                // settings also recomposes this screen.
                                val uiState = workbenchStateOf(workbenchState).compare
                                val contentFontSizeSp =
                                    settingsStateOf(settingsState).codeFontSizeSp
                                val onRefresh = remember { activity.workbenchViewModel::refreshCurrentCompare }
                                val onUseCodeReference =
                                    remember { activity.workbenchViewModel::useCurrentCodeAsCompareReference }
                                // Refresh and the code reference action both act on the current
                                // compare held by the workbench view model.
                                CompareScreen(
                                    uiState,
                                    contentFontSizeSp,
                                    onRefresh,
                                    onUseCodeReference,
                                )
                            }
                        }
                    }
                }
            }
}
