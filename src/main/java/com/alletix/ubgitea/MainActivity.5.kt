package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.alletix.ubgitea.feature.codebrowser.CodeViewerPreferences
import com.alletix.ubgitea.feature.compare.CodeTabStrip
import com.alletix.ubgitea.feature.compare.CodeWorkbenchState
import com.alletix.ubgitea.feature.compare.SavedCodeTab
import com.alletix.ubgitea.ui.components.PushedOver
import com.alletix.ubgitea.ui.components.TabPager
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.shell.AppShell
import com.alletix.ubgitea.ui.shell.AppTab

class MainActivity : ComponentActivity() {
    // App shell with its tab bar, the optional code tab strip and the routed content.
    @Composable
    private fun AppContent(
        currentTab: AppTab,
        shellFlag: Boolean,
        route: Route,
        state: MutableState<List<Route>>,
        showCodeTabs: Boolean,
        tabIndexState: State<Int?>,
        activeCodeTab: SavedCodeTab?,
        workbench: State<CodeWorkbenchState>,
        layoutState: MutableState<Boolean>,
        codeViewerPreferences: CodeViewerPreferences,
        homeBackState: MutableState<Boolean>,
        sessionLabel: String,
        onLogout: () -> Unit,
        topBarState: State<*>,
        onAddAccount: () -> Unit,
        contentState1: State<*>,
        contentMutableState: MutableState<*>,
        contentState2: State<*>,
        contentState3: State<*>,
        contentState4: State<*>,
        contentState5: State<*>,
        contentState6: State<*>,
        contentState7: State<*>,
        contentState8: State<*>,
    ) {
        // Rebuilt when the tab, route, activity or back-stack state changes, so the tap handler
        // never acts on a stale route.
        val onTabSelected: (AppTab) -> Unit = remember(currentTab, route, this, state) {
            { target: AppTab ->
                val consumedReselect = target == AppTab.REPOSITORIES &&
                    currentTab == AppTab.REPOSITORIES
                // Leaving a branch detail closes the code browser and history view models on every
                // tab tap, including a reselect of Repositories.
                if (route is Route.BranchDetail) {
                    codeBrowserViewModel.close()
                    historyViewModel.close()
                }
                if (route is Route.WorkItems) {
                    // Work items are closed the same way on any tab tap made from that route.
                    workItemsViewModel.close()
                }
                // Only a second tap on Repositories while Repositories is already current counts
                // as a reselect; every other tap just switches tabs.
                if (!consumedReselect) {
                    selectTab(state, target)
                } else if (route == Route.Repositories) {
                    // On the Repositories root itself, a reselect is passed to the view model
                    // instead of changing the back stack.
                    viewModel.reselect()
                } else {
                    // A reselect from deeper in the Repositories tab unwinds it: compare is closed
                    // first, then the tab is selected and the view model returns to the repository
                    // list.
                    if (route == Route.Compare) {
                        workbenchViewModel.closeCompare()
                    }
                    selectTab(state, target)
                    viewModel.backToRepositories()
                }
            }
        }

        AppShell(
            currentTab,
            shellFlag,
            tabIndex(tabIndexState),
            onTabSelected,
            subBar = if (showCodeTabs) {
                {
                    CompareTabs(
                        activeTab = activeCodeTab,
                        route = route,
                        state = state,
                        workbench = workbench,
                    )
                }
            } else {
                // Without code tabs, the shell gets no sub bar.
                null
            },
            bodyContent = { isWide ->
                val showSlot = isWideLayout(layoutState) && route.isTab()
                BackHandler(showSlot) {
                    if (route == Route.Home) {
                        setWideLayout(homeBackState, true)
                    } else {
                        selectTab(state, AppTab.HOME)
                    }
                }
                val topBar = remember<@Composable () -> Unit> {
                    {
                        ShellTopBar(sessionLabel, onLogout, state, topBarState)
                    }
                }
                // Depth and layout of the last composition, refreshed after each one.
                val currentDepth = backStack(state).size
                val depthHolder = remember { intArrayOf(currentDepth) }
                val wideHolder = remember { booleanArrayOf(isWideLayout(layoutState)) }
                SideEffect {
                    // Written after each composition commits, so the index lambda reads the depth
                    // and layout the screen last showed.
                    depthHolder[0] = currentDepth
                    wideHolder[0] = isWideLayout(layoutState)
                }
                val AppContentGlobal = remember<@Composable (Route) -> Unit>(
                    isWide,
                    codeViewerPreferences,
                ) {
                    { renderedRoute: Route ->
                        RouteContent(
                            sessionLabel,
                            isWide,
                            state,
                            onLogout,
                            codeViewerPreferences,
                            onAddAccount,
                            topBar,
                            contentState1,
                            contentMutableState,
                            contentState2,
                            contentState3,
                            contentState4,
                            contentState5,
                            contentState6,
                            contentState7,
                            contentState8,
                            workbench,
                            renderedRoute,
                        )
                    }
                }
                val tabContentGlobal = remember<@Composable (AppTab) -> Unit>(AppContentGlobal) {
                    { tab -> AppContentGlobal(tab.route) }
                }
                val renderedRoute = if (isWideLayout(layoutState)) route else null
                    ?: Route.Repositories
                val backStack = backStack(state)
                val selectedTopLevelRoute = backStack.lastOrNull { it.isTab() }
                var wideTopLevelTab = if (selectedTopLevelRoute == null) {
                    null
                } else {
                    selectedTopLevelRoute.tab
                }
                if (wideTopLevelTab == null) {
                    wideTopLevelTab = AppTab.HOME
                }
                val tab = wideTopLevelTab
                val selectedRouteOrNull = if (isWideLayout(layoutState) && renderedRoute.isTab()) {
                    // In wide layout a tab route is shown by the tab pager slot, so nothing is
                    // pushed over it.
                    null
                } else {
                    renderedRoute
                }
                val routeSegment = remember {
                    { renderedRoute: Route -> renderedRoute::class }
                }
                val selectedTabIndex = remember(
                    wideHolder,
                    currentDepth,
                    depthHolder,
                ) {
                    {
                        // Reads the holders when called, not when remembered, so the lambda sees
                        // values from later compositions.
                        selectedIndex(
                            wideHolder,
                            currentDepth,
                            depthHolder,
                        )
                    }
                }
                val slot: (@Composable () -> Unit)? = if (isWideLayout(layoutState)) {
                    {
                        // Every tab is passed to the pager, with the selected one taken from the
                        // back stack.
                        TabPager(
                            visibleTabs = AppTab.entries,
                            current = tab,
                            tabContent = tabContentGlobal,
                        )
                    }
                } else {
                    null
                }
                PushedOver(
                    route = selectedRouteOrNull,
                    segment = routeSegment,
                    selectedIndex = selectedTabIndex,
                    slot = slot,
                    content = AppContentGlobal,
                )
            },
        )
    }

    /**
     * Strip of saved code tabs over the workbench, with select, close and add actions.
     */
    @Composable
    private fun CompareTabs(
        activeTab: SavedCodeTab?,
        route: Route,
        state: MutableState<List<Route>>,
        workbench: State<CodeWorkbenchState>,
    ) {
        val tabs = workbenchState(workbench).tabs
        val pending = workbenchState(workbench).pending
        val fetching = workbenchState(workbench).fetching
        val onTabSelected = remember(route, this, state) {
            { tab: SavedCodeTab -> openCodeTab(route, state, tab) }
        }
        val closeTarget = workbenchViewModel
        // Remembered per view model instance, so the strip gets the same function object on each
        // recomposition.
        val onTabClosed = remember(closeTarget) {
            closeTarget::closeTab
        }
        val addTarget = workbenchViewModel
        val onAddTab = remember(addTarget) {
            addTarget::addTab
        }
        CodeTabStrip(
            tabs,
            activeTab,
            pending,
            fetching,
            onTabSelected,
            onTabClosed,
            onAddTab,
        )
    }
}
