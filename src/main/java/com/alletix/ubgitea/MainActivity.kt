/*
 * Hosts the whole app in one activity, with a Compose UI driven by a back stack of routes whose
 * top entry picks the screen to draw. The activity owns the session, settings, workbench, update
 * and feature view models. Each time the top route changes, the view models of a branch detail or
 * work items route are opened, and navigating back closes them before the route is popped. Launch
 * and new intents feed in sign-in callbacks and favorite-push targets, and the latter reach the
 * stack through Compose state. Update prompts, install progress, an exit prompt and a splash are
 * drawn over the routed content.
 */
package com.alletix.ubgitea

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.notifications.FavoritePushNotifier
import com.alletix.ubgitea.core.notifications.FavoritePushScheduler
import com.alletix.ubgitea.core.settings.ThemeMode
import com.alletix.ubgitea.core.update.AppUpdateViewModel
import com.alletix.ubgitea.core.update.InstallStep
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.notifications.NotificationSubjectType
import com.alletix.ubgitea.domain.notifications.NotificationSummary
import com.alletix.ubgitea.domain.workitems.WorkItemHit
import com.alletix.ubgitea.feature.branchdetail.BranchDetailScreen
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserTarget
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserUiState
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel
import com.alletix.ubgitea.feature.codebrowser.CodeReferenceKind
import com.alletix.ubgitea.feature.codebrowser.CodeViewerPreferences
import com.alletix.ubgitea.feature.compare.CodeTabStrip
import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import com.alletix.ubgitea.feature.compare.CompareScreen
import com.alletix.ubgitea.feature.compare.CompareUiState
import com.alletix.ubgitea.feature.compare.LocalCodeWorkbench
import com.alletix.ubgitea.feature.compare.SavedCodeTab
import com.alletix.ubgitea.feature.compare.rememberCodeWorkbench
import com.alletix.ubgitea.feature.history.HistoryTarget
import com.alletix.ubgitea.feature.history.HistoryViewModel
import com.alletix.ubgitea.feature.home.HomeDestination
import com.alletix.ubgitea.feature.home.HomeScreen
import com.alletix.ubgitea.feature.home.HomeViewModel
import com.alletix.ubgitea.feature.notifications.NotificationsScreen
import com.alletix.ubgitea.feature.notifications.NotificationsViewModel
import com.alletix.ubgitea.feature.repositories.ReferenceKind
import com.alletix.ubgitea.feature.repositories.RepositoryListScreen
import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel
import com.alletix.ubgitea.feature.repositories.RepositoryRowUiModel
import com.alletix.ubgitea.feature.repositories.accountNameOrNull
import com.alletix.ubgitea.feature.settings.SettingsScreen
import com.alletix.ubgitea.feature.settings.SettingsViewModel
import com.alletix.ubgitea.feature.work.WorkScreen
import com.alletix.ubgitea.feature.work.WorkViewModel
import com.alletix.ubgitea.feature.workitems.WorkItemsScreen
import com.alletix.ubgitea.feature.workitems.WorkItemsTarget
import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel
import com.alletix.ubgitea.ui.components.ExitConfirmDialog
import com.alletix.ubgitea.ui.components.PushedOver
import com.alletix.ubgitea.ui.components.SplashOverlay
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.navigation.RouteStackSaver
import com.alletix.ubgitea.ui.shell.AppShell
import com.alletix.ubgitea.ui.shell.AppTab
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Session and repository list state, used for sign-in callbacks, logout and the Repositories
     * tab; internal, so code elsewhere in the module can reach it.
     */
    internal val viewModel: RepositoryListViewModel by viewModels { RepositoryListViewModel.Factory(application) }
    private val codeBrowserViewModel: CodeBrowserViewModel by viewModels { CodeBrowserViewModel.Factory(application) }
    private val historyViewModel: HistoryViewModel by viewModels { HistoryViewModel.Factory(application) }
    private val workItemsViewModel: WorkItemsViewModel by viewModels { WorkItemsViewModel.Factory(application) }
    private val notificationsViewModel: NotificationsViewModel by viewModels { NotificationsViewModel.Factory(application) }
    private val settingsViewModel: SettingsViewModel by viewModels { SettingsViewModel.Factory(application) }
    private val homeViewModel: HomeViewModel by viewModels { HomeViewModel.Factory(application) }
    private val workViewModel: WorkViewModel by viewModels { WorkViewModel.Factory(application) }
    /**
     * Its compare state decides whether the Compare route is forced onto the stack, and its tabs
     * feed the code tab strip.
     */
    private val workbenchViewModel: CodeWorkbenchViewModel by viewModels { CodeWorkbenchViewModel.Factory(application) }

    // Retries the update install once the user has granted the install-unknown-apps permission.
    private val allowInstalls: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored and the permission is read again, because the user may
            // come back from settings without granting it. updateViewModel is declared below, but
            // it is a lazy delegate read only when this callback runs.
            if (packageManager.canRequestPackageInstalls()) updateViewModel.installUpdate()
        }
    private val updateViewModel: AppUpdateViewModel by viewModels { AppUpdateViewModel.Factory(application) }
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Compose state rather than a plain field, so a value set from onNewIntent restarts the
     * LaunchedEffect keyed on it in the running composition.
     */
    private var pendingFavoritePushRoute by mutableStateOf<Route.BranchDetail?>(null)

    // The branch detail and work items whose view models were last opened, so coming back to the
    // same route keeps their state instead of reloading it.
    private var shownBranchDetail: Route.BranchDetail? = null
    /**
     * Plain fields that are not saved: after recreation both are null, so openRouteFeatures opens
     * the top route's view models again.
     */
    private var shownWorkItems: Route.WorkItems? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        FavoritePushScheduler.schedule(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older devices
            // skip the request; it is launched on every onCreate.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        updateViewModel.checkAtLaunch()
        // Sign-in opens the browser only while the activity is started.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the block when the activity drops below STARTED and starts
            // it again on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { collectBrowserRequests() }
        }
        setContent {
            val sessionState by viewModel.state.collectAsState()
            val unreadNotifications by notificationsViewModel.unreadCount.collectAsState()
            val settingsState by settingsViewModel.state.collectAsState()
            val workbenchState by workbenchViewModel.state.collectAsState()
            val updateState by updateViewModel.state.collectAsState()
            val codeBrowserState by codeBrowserViewModel.state.collectAsState()
            // The route stack, bottom first, starting as just Home and kept through rotation and
            // process restore by RouteStackSaver. It is never empty here: pushes append,
            // popRouteStack falls back to Home, and selectTab writes a single route.
            val routes = rememberSaveable(stateSaver = RouteStackSaver) { mutableStateOf(listOf<Route>(Route.Home)) }
            val route = readRoutes(routes).last()
            // The first route from the bottom whose tab is not null sets the highlighted tab, so
            // routes pushed above keep the tab of the route beneath them; with no such route, Home
            // is used.
            val currentTab = readRoutes(routes).firstNotNullOfOrNull { it.tab } ?: AppTab.HOME
            // Saveable so a rotation or process restore does not reopen the exit prompt.
            var confirmExit by rememberSaveable { mutableStateOf(false) }

            // A push target is pushed only if it is not already on top, so the same route is
            // never stacked twice.
            LaunchedEffect(pendingFavoritePushRoute) {
                pendingFavoritePushRoute?.let { target ->
                    if (readRoutes(routes).last() != target) pushRoute(routes, target)
                    // Cleared after handling, so the next identical notification still changes the
                    // key and is handled again.
                    pendingFavoritePushRoute = null
                }
            }
            // Keyed on the top route, so it runs once per change of the top screen; routes other
            // than branch detail and work items are ignored by openRouteFeatures.
            LaunchedEffect(route) { openRouteFeatures(route) }
            // The unread count on the Notifications tab is read once a session is ready.
            val sessionReady = sessionState.sessionReadyOrNull() == true
            LaunchedEffect(sessionReady) {
                if (sessionReady) notificationsViewModel.refreshUnreadCount()
            }
            val compareActive = workbenchState.compare != CompareUiState.None
            LaunchedEffect(compareActive) {
                // Leave the compare screen once the comparison has been closed.
                if (!compareActive && route == Route.Compare) {
                    popRouteStack(routes)
                }
            }
            LaunchedEffect(route, compareActive) {
                // Keyed on route as well, so while a comparison is active any new top route other
                // than Compare or Settings brings Compare back. For example, with a comparison
                // active, backing out of Compare pops it and this effect pushes it again;
                // closeCompare is what ends the comparison and lets the screen go.
                if (compareActive && route != Route.Compare && route != Route.Settings) {
                    pushRoute(routes, Route.Compare)
                }
            }
            val darkTheme = when (settingsState.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            DisposableEffect(darkTheme) {
                // Both bars get a transparent style that matches the resolved theme, so system bar
                // icons stay readable when the theme mode or the system setting changes.
                val style = if (darkTheme) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(
                    statusBarStyle = style,
                    navigationBarStyle = style
                )
                // Nothing to undo: the next key change applies its own bar style.
                onDispose {}
            }
            // While the exit confirmation is up, no back handler is registered here.
            BackHandler(enabled = !confirmExit) {
                // Order matters: a deeper stack pops first, a lone non-Home route switches to
                // Home, and only a lone Home asks to exit. For example, [Repositories,
                // BranchDetail] becomes [Repositories], then [Home], then the exit prompt.
                when {
                    readRoutes(routes).size > 1 -> navigateBack(routes)
                    route != Route.Home -> selectTab(routes, AppTab.HOME)
                    else -> confirmExit = true
                }
            }
            // Set only when a file is open and it belongs to the same repository as the route.
            val savedAnchorTab = (route as? Route.BranchDetail)?.let { detail ->
                (codeBrowserState as? CodeBrowserUiState.File)
                    ?.takeIf { it.target.repository == RepositoryCoordinates.of(detail.owner, detail.name) }
                    ?.let {
                        // The ref kind is stored by its enum name, the same form routes use, so
                        // openSavedBranch can compare it with a route's refKind and rebuild the
                        // kind with valueOf.
                        SavedCodeTab(detail.owner, detail.name, it.target.kind.name, it.target.ref.value, it.path.value)
                    }
            }
            // The lambda reads the stack at call time instead of capturing route, so the workbench
            // always gets the repository of the branch detail currently on top, or null.
            val workbench = rememberCodeWorkbench(workbenchViewModel) {
                (readRoutes(routes).last() as? Route.BranchDetail)?.let { RepositoryCoordinates.of(it.owner, it.name) }
            }
            UBGiteaTheme(darkTheme = darkTheme) {
                // Only AppContent sees the workbench through LocalCodeWorkbench; the update and
                // exit dialogs are outside the provider.
                CompositionLocalProvider(LocalCodeWorkbench provides workbench) {
                    AppContent(
                        currentTab = currentTab,
                        route = route,
                        state = routes,
                        unreadNotifications = unreadNotifications,
                        showCodeTabs = route != Route.Settings && route != Route.Compare,
                        activeCodeTab = savedAnchorTab,
                    )
                }
                // Composed on every route, so update prompts and install progress can appear over
                // any screen.
                UpdateDialogs()
                if (confirmExit) {
                    ExitConfirmDialog(
                        onDismiss = { confirmExit = false },
                        onConfirm = { finish() },
                    )
                }
                // This is composed last so it draws over the app content until the session state
                // is known.
                SplashOverlay(sessionState.sessionReadyOrNull() != null)
            }
        }
        // Both calls handle the launching intent once per onCreate.
        consumeCallback(intent)
        consumeFavoritePushTarget(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent first lets consumeCallback's own setIntent, with the data
        // cleared, replace this new intent rather than an older one.
        setIntent(intent)
        consumeCallback(intent)
        consumeFavoritePushTarget(intent)
    }

    internal fun openAuthorizationTab(uri: String) {
        try {
            // The authorization page opens in a Custom Tab; with no app able to show it, the
            // session view model is told the browser launch failed.
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(uri))
        } catch (_: ActivityNotFoundException) {
            viewModel.browserLaunchFailed()
        }
    }

    /**
     * Starts an in-app update. Without permission to install packages, the user is sent to the
     * per-app "allow installs" screen instead.
     */
    internal fun startUpdate() {
        // Shared by the update prompt, the failed-install retry and the Settings screen.
        if (packageManager.canRequestPackageInstalls()) {
            updateViewModel.installUpdate()
            return
        }
        // Hand the in-app prompt over to the system settings screen before it appears.
        updateViewModel.dismissPrompt()
        // The toast explains the settings screen that opens next.
        Toast.makeText(this, R.string.update_allow_installs, Toast.LENGTH_LONG).show()
        try {
            // The package URI points the system screen at this app's own entry; returning from it
            // runs the allowInstalls callback, which starts the install if the permission is now
            // granted.
            allowInstalls.launch(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
        } catch (_: ActivityNotFoundException) {
            // No settings screen to open on this device.
        }
    }

    private fun consumeCallback(intent: Intent?) {
        // An intent with no data carries no callback, so it leaves the stored intent untouched.
        val uri = intent?.dataString ?: return
        // Clear the data so the callback is handled only once.
        setIntent(Intent(intent).setData(null))
        // The view model gets the full URI string, read before the data was cleared.
        viewModel.handleCallback(uri)
    }

    private fun consumeFavoritePushTarget(intent: Intent?) {
        // All three extras are required; if any is missing, the intent is left as it is and no
        // route is queued.
        val owner = intent?.getStringExtra(FavoritePushNotifier.EXTRA_OWNER) ?: return
        val name = intent.getStringExtra(FavoritePushNotifier.EXTRA_NAME) ?: return
        val branch = intent.getStringExtra(FavoritePushNotifier.EXTRA_REF) ?: return

        // Remove the extras so a recreation does not replay the same route.
        intent.removeExtra(FavoritePushNotifier.EXTRA_OWNER)
        intent.removeExtra(FavoritePushNotifier.EXTRA_NAME)
        intent.removeExtra(FavoritePushNotifier.EXTRA_REF)
        // A push target is always opened as a branch.
        pendingFavoritePushRoute = Route.BranchDetail(owner, name, CodeReferenceKind.BRANCH.name, branch)
    }

    // Opens the view models of a branch detail or work items route, unless they already show it.
    private fun openRouteFeatures(route: Route) {
        // Routes are compared by equality with the last route opened, so returning to the same
        // branch or ref keeps the loaded code and history, while any difference, including path,
        // opens again.
        if (route is Route.BranchDetail && route != shownBranchDetail) {
            shownBranchDetail = route
            val target = CodeBrowserTarget(
                repository = RepositoryCoordinates.of(route.owner, route.name),
                ref = RepositoryRef.of(route.ref),
                kind = CodeReferenceKind.valueOf(route.refKind),
            )
            // A route with a path opens that file directly; without one the browser opens the
            // ref's root.
            if (route.path != null) codeBrowserViewModel.openFile(target, RepositoryPath.of(route.path))
            else codeBrowserViewModel.open(target)
            // History follows the same repository and ref as the code browser.
            historyViewModel.open(HistoryTarget(target.repository, target.ref))
        }
        if (route is Route.WorkItems && route != shownWorkItems) {
            shownWorkItems = route
            val target = WorkItemsTarget(RepositoryCoordinates.of(route.owner, route.name))
            // A route with a number opens that issue or pull request directly; without one the
            // list is shown.
            if (route.number != null) workItemsViewModel.openItem(target, route.number, route.isPullRequest)
            else workItemsViewModel.open(target)
        }
    }

    private fun setRoutes(routesState: MutableState<List<Route>>, routes: List<Route>) {
        // The one place the stack is written; assigning new state recomposes every reader of it.
        routesState.value = routes
    }

    private fun selectTab(
        routesState: MutableState<List<Route>>,
        tab: AppTab
    ) {
        // Replaces the whole stack with the tab's root route, so back from there goes to Home and
        // then to the exit prompt.
        setRoutes(routesState, listOf(tab.route))
    }

    private fun readRoutes(state: MutableState<List<Route>>): List<Route> = state.value

    private fun pushRoute(routesState: MutableState<List<Route>>, route: Route) {
        // No check for duplicates here; callers such as the favorite-push effect check the top
        // route first.
        setRoutes(routesState, readRoutes(routesState) + route)
    }

    // Drops the top route; falls back to Home when the stack would become empty.
    private fun popRouteStack(routesState: MutableState<List<Route>>) {
        // For example, [Home, Settings] becomes [Home], and [Home] would become empty, so it is
        // reset to [Home].
        val remaining = readRoutes(routesState).dropLast(1)
        setRoutes(routesState, remaining.ifEmpty { listOf(Route.Home) })
    }

    // The view models of the top route are closed before popping, so the screen underneath does
    // not inherit them.
    private fun navigateBack(routesState: MutableState<List<Route>>) {
        // Only the top route is checked, so view models of detail routes lower in the stack stay
        // as they are.
        when (readRoutes(routesState).last()) {
            is Route.BranchDetail -> closeBranchDetail()
            is Route.WorkItems -> closeWorkItems()
            else -> Unit
        }
        popRouteStack(routesState)
    }

    // Closes the code browser and history of the branch detail, so its route opens them again.
    private fun closeBranchDetail() {
        codeBrowserViewModel.close()
        historyViewModel.close()
        // Resetting the marker means that even the same branch route reopens its view models next
        // time.
        shownBranchDetail = null
    }

    private fun closeWorkItems() {
        workItemsViewModel.close()
        shownWorkItems = null
    }

    /**
     * Used by logout: every feature view model is closed and the unread count is cleared, while
     * the session, settings, workbench and update view models stay open.
     */
    private fun closeFeatures() {
        codeBrowserViewModel.close()
        historyViewModel.close()
        workItemsViewModel.close()
        notificationsViewModel.close()
        notificationsViewModel.clearUnreadCount()
        homeViewModel.close()
        workViewModel.close()
        shownBranchDetail = null
        shownWorkItems = null
    }

    private fun openSavedBranch(
        current: Route?,
        routesState: MutableState<List<Route>>,
        tab: SavedCodeTab
    ) {
        // Built up front, but used only when the same branch is already on top.
        val reference = CodeBrowserTarget(
            repository = RepositoryCoordinates.of(tab.owner, tab.name),
            ref = RepositoryRef.of(tab.ref),
            kind = CodeReferenceKind.valueOf(tab.refKind)
        )
        // The route keeps the tab's path, so openRouteFeatures opens that file when this route
        // comes on top.
        val route = Route.BranchDetail(tab.owner, tab.name, tab.refKind, tab.ref, tab.path)
        // The same branch is already shown: only open the file in it.
        (current as? Route.BranchDetail)
            .takeIf { selected ->
                selected != null &&
                    selected.owner == tab.owner &&
                    selected.name == tab.name &&
                    selected.refKind == tab.refKind &&
                    selected.ref == tab.ref
            }
            ?.let {
                codeBrowserViewModel.openFile(reference, RepositoryPath.of(tab.path))
                return
            }
        // A different branch on top is closed and replaced in place, so the stack keeps its depth
        // rather than growing with each tab switch; from any other route, the branch is pushed.
        if (current is Route.BranchDetail) {
            closeBranchDetail()
            setRoutes(routesState, readRoutes(routesState).dropLast(1) + route)
        } else {
            pushRoute(routesState, route)
        }
    }

    // Logs out from any screen: features are closed, Home is selected, then the session ends.
    private fun logout(routesState: MutableState<List<Route>>) {
        // Features are closed before the stack is reset, then the session view model logs out
        // last.
        closeFeatures()
        selectTab(routesState, AppTab.HOME)
        viewModel.logout()
    }

    // App shell with its tab bar, the optional code tab strip and the routed content.
    @Composable
    private fun AppContent(
        currentTab: AppTab,
        route: Route,
        state: MutableState<List<Route>>,
        unreadNotifications: Int?,
        showCodeTabs: Boolean,
        activeCodeTab: SavedCodeTab?,
    ) {
        // Remembered by current tab, route and stack, so the lambda always sees the current
        // values. Any open branch detail or work items view models are closed first. A tap on
        // another tab selects it; a repeat tap on Repositories at its root is passed to reselect;
        // a repeat tap deeper, for example [Repositories, BranchDetail], resets the stack to
        // [Repositories] and calls backToRepositories, closing an open comparison first.
        val onTabSelected: (AppTab) -> Unit = remember(currentTab, route, this, state) {
            { target: AppTab ->
                val consumedReselect = target == AppTab.REPOSITORIES &&
                    currentTab == AppTab.REPOSITORIES
                if (route is Route.BranchDetail) closeBranchDetail()
                if (route is Route.WorkItems) closeWorkItems()
                if (!consumedReselect) {
                    selectTab(state, target)
                } else if (route == Route.Repositories) {
                    viewModel.reselect()
                } else {
                    if (route == Route.Compare) {
                        workbenchViewModel.closeCompare()
                    }
                    selectTab(state, target)
                    viewModel.backToRepositories()
                }
            }
        }
        // Depth of the last composition, refreshed after each one: a deeper stack slides the new
        // screen in from the right, a shallower one from the left, and a tab switch cross-fades.
        val currentDepth = readRoutes(state).size
        // A one-element array used as a box, so writing the previous depth does not trigger
        // recomposition.
        val depthHolder = remember { intArrayOf(currentDepth) }
        // SideEffect runs after the composition is applied, so while composing, the box still
        // holds the previous depth.
        SideEffect { depthHolder[0] = currentDepth }
        // The sign of the current depth minus the previous one: 2 to 3 gives 1, 3 to 2 gives -1,
        // and 1 to 1 gives 0.
        val direction = remember { { Integer.signum(readRoutes(state).size - depthHolder[0]) } }
        AppShell(
            currentTab,
            route.isTab,
            unreadNotifications,
            onTabSelected,
            strip = if (showCodeTabs) {
                { CompareTabs(activeTab = activeCodeTab, route = route, state = state) }
            } else {
                // Without code tabs, the shell gets no strip.
                null
            },
        ) { _ ->
            PushedOver(
                above = route,
                aboveKey = { it },
                direction = direction,
                below = null,
            ) { renderedRoute -> RouteContent(renderedRoute, state) }
        }
    }

    /**
     * Strip of saved code tabs over the workbench, with open, close and clear-pin actions.
     */
    @Composable
    private fun CompareTabs(
        activeTab: SavedCodeTab?,
        route: Route,
        state: MutableState<List<Route>>,
    ) {
        // Collected here, so tab, pending and fetching changes recompose only the strip.
        val workbench by workbenchViewModel.state.collectAsState()
        // The current route is captured so openSavedBranch can tell whether the branch is already
        // shown.
        val onTabSelected = remember(route, this, state) {
            { tab: SavedCodeTab -> openSavedBranch(route, state, tab) }
        }
        CodeTabStrip(
            workbench.tabs,
            activeTab,
            workbench.pending,
            workbench.fetching,
            onTabSelected,
            workbenchViewModel::removeTab,
            workbenchViewModel::clearPin,
        )
    }

    // Draws the screen for each navigation route, wired to the view models the activity owns.
    @Composable
    private fun RouteContent(route: Route, routes: MutableState<List<Route>>) {
        val sessionState by viewModel.state.collectAsState()
        val settingsState by settingsViewModel.state.collectAsState()
        val accountName = sessionState.accountNameOrNull()
        // The host of the configured instance's base URI, or empty when the URI has none.
        val instanceHost = UBGiteaOAuthDefaults.config.baseUri.host.orEmpty()
        val onViewSettings = { pushRoute(routes, Route.Settings) }
        val onLogout = { logout(routes) }
        // An expired session is renewed by signing in again from the Repositories tab.
        val onAuthenticationExpired = { selectTab(routes, AppTab.REPOSITORIES) }
        // The lambda below captures the activity's navigateBack, not this local value.
        val navigateBack = { navigateBack(routes) }
        when (route) {
            Route.Home -> {
                val homeState by homeViewModel.state.collectAsState()
                // Keyed on Unit, so open runs each time the Home screen enters composition, for
                // example on every return to it.
                LaunchedEffect(Unit) { homeViewModel.open() }
                HomeScreen(
                    state = homeState,
                    onSourceSelected = homeViewModel::selectSource,
                    onFilterSelected = homeViewModel::selectFilter,
                    onTodayOnlyChanged = homeViewModel::setTodayOnly,
                    onShowToday = homeViewModel::showToday,
                    onLoadMore = homeViewModel::loadMore,
                    onRefresh = homeViewModel::refresh,
                    onOpen = { destination: HomeDestination ->
                        when (destination) {
                            HomeDestination.Repositories -> selectTab(routes, AppTab.REPOSITORIES)
                            is HomeDestination.Work -> {
                                // The work view model gets the scope and type before the tab
                                // switch; once the Work route composes, its own effect calls
                                // open() without arguments.
                                workViewModel.open(destination.scope, destination.type)
                                selectTab(routes, AppTab.WORK)
                            }
                            is HomeDestination.Branch -> pushRoute(
                                routes,
                                Route.BranchDetail(
                                    destination.owner,
                                    destination.name,
                                    (if (destination.isTag) CodeReferenceKind.TAG else CodeReferenceKind.BRANCH).name,
                                    destination.ref
                                )
                            )
                            is HomeDestination.WorkItem -> pushRoute(
                                routes,
                                Route.WorkItems(
                                    destination.owner,
                                    destination.name,
                                    destination.number,
                                    destination.isPullRequest
                                )
                            )
                        }
                    },
                    onAuthenticationExpired = onAuthenticationExpired,
                    accountName = accountName,
                    instanceHost = instanceHost,
                    onViewSettings = onViewSettings,
                    onLogout = onLogout,
                )
            }
            Route.Repositories -> {
                // Selecting a branch or tag opens its detail screen on top of the back stack.
                val selectReference = remember(this, routes) {
                    { repository: RepositoryRowUiModel, name: String, kind: ReferenceKind ->
                        viewModel.selectReference(name, kind)
                        val codeKind = if (kind == ReferenceKind.BRANCH) CodeReferenceKind.BRANCH else CodeReferenceKind.TAG
                        pushRoute(
                            routes,
                            Route.BranchDetail(
                                repository.coordinates.owner,
                                repository.coordinates.name,
                                codeKind.name,
                                name,
                            ),
                        )
                    }
                }
                // Opens the repository's work items list, with no number, above the list.
                val openWorkItems = remember(routes) {
                    { repository: RepositoryRowUiModel ->
                        pushRoute(routes, Route.WorkItems(repository.coordinates.owner, repository.coordinates.name))
                    }
                }
                RepositoryListScreen(
                    state = sessionState,
                    instanceHost = instanceHost,
                    onSignIn = viewModel::signIn,
                    onCancelSignIn = viewModel::cancelSignIn,
                    onRetry = viewModel::retry,
                    onLogout = onLogout,
                    onShowAll = viewModel::showAllRepositories,
                    onShowFavorites = viewModel::showFavorites,
                    onOrganizationSelected = viewModel::selectOrganization,
                    onPreviousPage = viewModel::previousPage,
                    onNextPage = viewModel::nextPage,
                    onRefresh = viewModel::refreshRepositories,
                    onRepositorySelected = viewModel::selectRepository,
                    onToggleFavorite = viewModel::toggleFavorite,
                    onRetryLastPushedBranch = viewModel::retryRowLastPushedBranch,
                    onReferenceSelected = selectReference,
                    onRefreshReferences = viewModel::refreshReferences,
                    onBackToRepositories = viewModel::backToRepositories,
                    onOpenWorkItems = openWorkItems,
                    onViewSettings = onViewSettings,
                    onViewNotifications = { selectTab(routes, AppTab.NOTIFICATIONS) },
                )
            }
            Route.Work -> {
                val workState by workViewModel.state.collectAsState()
                LaunchedEffect(Unit) { workViewModel.open() }
                WorkScreen(
                    state = workState,
                    onScopeSelected = workViewModel::selectScope,
                    onStateSelected = workViewModel::selectState,
                    onTypeSelected = workViewModel::selectType,
                    onWorkItemSelected = { hit: WorkItemHit ->
                        pushRoute(routes, Route.WorkItems(hit.repository.owner, hit.repository.name, hit.number, hit.isPullRequest))
                    },
                    onPreviousPage = workViewModel::previousPage,
                    onNextPage = workViewModel::nextPage,
                    onRefresh = workViewModel::refresh,
                    onAuthenticationExpired = onAuthenticationExpired,
                    accountName = accountName,
                    instanceHost = instanceHost,
                    onViewSettings = onViewSettings,
                    onLogout = onLogout,
                )
            }
            Route.Notifications -> {
                val notificationsState by notificationsViewModel.state.collectAsState()
                LaunchedEffect(Unit) { notificationsViewModel.open() }
                NotificationsScreen(
                    state = notificationsState,
                    onShowUnreadOnly = notificationsViewModel::showUnreadOnly,
                    onShowAll = notificationsViewModel::showAll,
                    onNotificationSelected = { notification: NotificationSummary ->
                        pushRoute(
                            routes,
                            Route.WorkItems(
                                notification.repositoryOwner,
                                notification.repositoryName,
                                notification.subjectNumber,
                                notification.subjectType == NotificationSubjectType.PULL_REQUEST
                            )
                        )
                    },
                    onNextPage = notificationsViewModel::nextPage,
                    onPreviousPage = notificationsViewModel::previousPage,
                    onRetry = notificationsViewModel::retry,
                    onBack = { selectTab(routes, AppTab.HOME) },
                    onAuthenticationExpired = onAuthenticationExpired,
                    accountName = accountName,
                    instanceHost = instanceHost,
                    onViewSettings = onViewSettings,
                    onLogout = onLogout,
                )
            }
            Route.Settings -> {
                val updateState by updateViewModel.state.collectAsState()
                SettingsScreen(
                    state = settingsState,
                    updateState = updateState,
                    accountName = accountName,
                    onThemeModeSelected = settingsViewModel::setThemeMode,
                    onCodeWordWrapChanged = settingsViewModel::setCodeWordWrapEnabled,
                    onCodeFontSizeSelected = settingsViewModel::setCodeFontSizeSp,
                    onFavoritePushToggled = settingsViewModel::setFavoritePushNotificationsEnabled,
                    onReactiveAuthRetryToggled = settingsViewModel::setReactiveAuthRetryEnabled,
                    onLogout = onLogout,
                    onCheckUpdate = updateViewModel::checkNow,
                    onStartUpdate = ::startUpdate,
                    onBack = navigateBack,
                )
            }
            Route.Compare -> {
                val workbenchState by workbenchViewModel.state.collectAsState()
                // Closing the comparison sets the compare state to None, and the effect on
                // compareActive then pops Compare.
                CompareScreen(
                    state = workbenchState.compare,
                    fontSizeSp = settingsState.codeFontSizeSp,
                    onSwap = workbenchViewModel::swapSides,
                    onClose = workbenchViewModel::closeCompare,
                )
            }
            is Route.WorkItems -> {
                val workItemsState by workItemsViewModel.state.collectAsState()
                WorkItemsScreen(
                    state = workItemsState,
                    onShowIssues = workItemsViewModel::showIssues,
                    onShowPullRequests = workItemsViewModel::showPullRequests,
                    onIssueSelected = workItemsViewModel::openIssue,
                    onPullRequestSelected = workItemsViewModel::openPullRequest,
                    onNextPage = workItemsViewModel::nextPage,
                    onPreviousPage = workItemsViewModel::previousPage,
                    onGoToPage = workItemsViewModel::goToPage,
                    onRetryList = workItemsViewModel::retryList,
                    onRetryDetail = workItemsViewModel::retryDetail,
                    // With a work item open, going back closes it; otherwise it returns to the list.
                    onBackToList = if (route.number != null) navigateBack else workItemsViewModel::backToList,
                    onClose = navigateBack,
                    onAuthenticationExpired = onAuthenticationExpired,
                )
            }
            is Route.BranchDetail -> {
                val codeBrowserState by codeBrowserViewModel.state.collectAsState()
                val historyState by historyViewModel.state.collectAsState()
                // Rebuilt only when one of the two settings changes, so the screen gets a stable
                // object between other recompositions.
                val codeViewerPreferences = remember(settingsState.codeWordWrapEnabled, settingsState.codeFontSizeSp) {
                    CodeViewerPreferences(settingsState.codeWordWrapEnabled, settingsState.codeFontSizeSp)
                }
                BranchDetailScreen(
                    owner = route.owner,
                    name = route.name,
                    ref = route.ref,
                    codeBrowserState = codeBrowserState,
                    codeViewerPreferences = codeViewerPreferences,
                    onEntrySelected = codeBrowserViewModel::openEntry,
                    onBreadcrumbSelected = codeBrowserViewModel::openBreadcrumb,
                    onRetryCodeBrowser = codeBrowserViewModel::retry,
                    // Back in the code browser goes up a folder, and leaves the branch at its root.
                    onCodeBrowserBack = { if (!codeBrowserViewModel.navigateUp()) navigateBack() },
                    onNavigateImage = codeBrowserViewModel::navigateImage,
                    onSetCodeWordWrap = settingsViewModel::setCodeWordWrapEnabled,
                    onSetCodeFontSize = settingsViewModel::setCodeFontSizeSp,
                    onOpenSibling = codeBrowserViewModel::openSibling,
                    onToggleFolder = codeBrowserViewModel::toggleFolder,
                    onLoadCounterpart = codeBrowserViewModel::loadCounterpart,
                    historyState = historyState,
                    onCommitSelected = historyViewModel::openCommit,
                    onHistoryNextPage = historyViewModel::nextPage,
                    onHistoryPreviousPage = historyViewModel::previousPage,
                    onRetryHistoryList = historyViewModel::retryList,
                    onRetryHistoryDetail = historyViewModel::retryDetail,
                    onRetryPatch = historyViewModel::retryPatch,
                    onFileSelected = historyViewModel::openFileDiff,
                    onShowAdjacentFile = historyViewModel::openAdjacentFileDiff,
                    onClearFileSelection = historyViewModel::clearFileSelection,
                    onHistoryBackToList = historyViewModel::backToList,
                    onHistoryBack = navigateBack,
                    onViewWorkItems = { pushRoute(routes, Route.WorkItems(route.owner, route.name)) },
                    onClose = navigateBack,
                    onAuthenticationExpired = onAuthenticationExpired,
                )
            }
        }
    }

    // The update prompt, progress and failure dialogs over the whole app.
    @Composable
    private fun UpdateDialogs() {
        val updateState by updateViewModel.state.collectAsState()
        // A release to announce, or null when no prompt is showing.
        val release = updateState.prompt
        if (release != null) {
            // Dismissing outside the buttons has the same effect as Later.
            AlertDialog(
                onDismissRequest = updateViewModel::dismissPrompt,
                title = { Text(stringResource(R.string.update_dialog_title)) },
                text = {
                    Text(
                        stringResource(
                            R.string.update_dialog_body,
                            release.versionName,
                            release.notes.orEmpty(),
                        ),
                    )
                },
                confirmButton = {
                    TextButton(onClick = ::startUpdate) {
                        Text(stringResource(R.string.update_dialog_download))
                    }
                },
                dismissButton = {
                    TextButton(onClick = updateViewModel::dismissPrompt) {
                        Text(stringResource(R.string.update_dialog_later))
                    }
                },
            )
        }
        when (updateState.install) {
            InstallStep.IDLE -> Unit
            InstallStep.DOWNLOADING,
            InstallStep.INSTALLING,
            -> {
                // Both steps share one dialog; only its labels and progress bar differ.
                val isDownloading = updateState.install == InstallStep.DOWNLOADING
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {
                        TextButton(onClick = updateViewModel::cancelInstall) {
                            Text(
                                stringResource(
                                    if (isDownloading) {
                                        R.string.update_progress_cancel
                                    } else {
                                        R.string.update_install_close
                                    },
                                ),
                            )
                        }
                    },
                    title = {
                        Text(stringResource(R.string.update_progress_title))
                    },
                    text = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            if (isDownloading) {
                                val downloaded = updateState.downloaded
                                Text(
                                    stringResource(
                                        R.string.update_progress_downloading,
                                        (downloaded * 100).toInt(),
                                    ),
                                )
                                LinearProgressIndicator(
                                    progress = { downloaded },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            } else {
                                Text(stringResource(R.string.update_progress_installing))
                                // No progress argument, so the bar is indeterminate while the
                                // package installs.
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    },
                )
            }
            // On failure the confirm button tries the install again, and the dismiss button only
            // closes the dialog.
            InstallStep.FAILED -> {
                // Dismissing outside the buttons has the same effect as Close.
                AlertDialog(
                    onDismissRequest = updateViewModel::cancelInstall,
                    title = { Text(stringResource(R.string.update_install_failed_title)) },
                    text = { Text(stringResource(R.string.update_install_failed_body)) },
                    confirmButton = {
                        TextButton(onClick = ::startUpdate) {
                            Text(stringResource(R.string.update_install_retry))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = updateViewModel::cancelInstall) {
                            Text(stringResource(R.string.update_install_close))
                        }
                    },
                )
            }
        }
    }
}
