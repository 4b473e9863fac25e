package com.alletix.ubgitea

import android.Manifest
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.notifications.FavoritePushScheduler
import com.alletix.ubgitea.core.settings.ThemeMode
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.feature.branchdetail.isReadingFullScreen
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserUiState
import com.alletix.ubgitea.feature.codebrowser.CodeViewerPreferences
import com.alletix.ubgitea.feature.compare.CodeWorkbench
import com.alletix.ubgitea.feature.compare.CompareUiState
import com.alletix.ubgitea.feature.compare.SavedCodeTab
import com.alletix.ubgitea.feature.compare.WorkbenchMessage
import com.alletix.ubgitea.feature.repositories.RepositoryListUiState
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.navigation.RouteStackSaver
import com.alletix.ubgitea.ui.shell.AppTab
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import java.net.URI

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property because registerForActivityResult must be called before the
     * activity is started. The permission result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Called on every onCreate, including recreation.
        FavoritePushScheduler.schedule(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions show
        // notifications without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val state by viewModel.state.collectAsState()
            val codeBrowserState by codeBrowserViewModel.state.collectAsState()
            val historyState by historyViewModel.state.collectAsState()
            val workItemsState by workItemsViewModel.state.collectAsState()
            val notificationsState by notificationsViewModel.state.collectAsState()
            val unreadNotifications by notificationsViewModel.unreadCount.collectAsState()
            val settingsState by settingsViewModel.state.collectAsState()
            val homeState by homeViewModel.state.collectAsState()
            val workState by workViewModel.state.collectAsState()
            val workbenchState by workbenchViewModel.state.collectAsState()
            val updateState by updateViewModel.state.collectAsState()
            LaunchedEffect(Unit) {
                // Runs once each time this content enters composition, not on recomposition.
                viewModel.restoreSession()
            }
            // The stack survives configuration changes and process death through RouteStackSaver
            // and starts as [Home]. last() throws on an empty list, so the stack must always keep
            // at least one entry.
            var routeStack by rememberSaveable(stateSaver = RouteStackSaver) { mutableStateOf(listOf<Route>(Route.Home)) }
            val route = routeStack.last()
            // The tab comes from the first entry that carries one, so routes pushed on top without
            // a tab keep that tab highlighted. It falls back to HOME.
            val currentTab = routeStack.firstNotNullOfOrNull { it.tab } ?: AppTab.HOME
            var featureOpen by rememberSaveable { mutableStateOf(false) }
            // Saveable so that a pending action survives recreation while the login flow is in
            // progress.
            var pendingAction by rememberSaveable { mutableStateOf<String?>(null) }
            val repositoryState = state

            // Runs whenever the repository state object changes. A pending action is consumed only
            // once that state is Success. APP_ACTION_PAIR_NTFY then opens features, and
            // APP_ACTION_LOGIN_ONLY is just cleared.
            LaunchedEffect(repositoryState) {
                if (state is RepositoryListUiState.Success) {
                    when (pendingAction) {
                        APP_ACTION_PAIR_NTFY -> {
                            pendingAction = null
                            featureOpen = true
                        }

                        APP_ACTION_LOGIN_ONLY -> pendingAction = null
                    }
                }
            }

            // A push target is shown on the WORK tab. It is pushed only if it is not already on
            // top, so the same route is never stacked twice. The intent is then consumed so the
            // target is not applied again.
            LaunchedEffect(pendingFavoritePushRoute) {
                pendingFavoritePushRoute?.let { target ->
                    selectTab(AppTab.WORK)
                    if (routeStack.last() != target) {
                        routeStack = routeStack + target
                    }
                    consumeFavoritePushTarget(intent)
                }
            }

            // A one-slot array kept by remember serves as a mutable holder whose writes never
            // trigger recomposition. The effect is also keyed on featureOpen, but this check lets
            // only a real route change reopen the code browser.
            val lastRoute = remember { arrayOfNulls<Route>(1) }
            LaunchedEffect(route, featureOpen) {
                if (lastRoute[0] == route) return@LaunchedEffect
                lastRoute[0] = route
                val detail = route as? Route.BranchDetail ?: return@LaunchedEffect
                codeBrowserViewModel.openBrowser(
                    currentHead = WorkUiState.CurrentHead.Commit("", ""),
                    coordinates = RepositoryCoordinates.of(detail.owner, detail.name)
                )
            }
            val compareActive = workbenchState.compare != CompareUiState.None
            // Keyed only on compareActive, so this runs when the comparison opens or closes, not
            // on every route change.
            LaunchedEffect(compareActive) {
                // Leave the compare screen once the comparison has been closed.
                if (!compareActive && route == Route.Compare) {
                    pop()
                }
            }
            // While a comparison is active, any move to another route pushes Compare again.
            // Settings is exempt so it can be opened during a comparison without being pulled
            // back.
            LaunchedEffect(route, compareActive) {
                if (compareActive && route != Route.Compare && route != Route.Settings) {
                    routeStack = routeStack + Route.Compare
                }
            }
            val context = LocalContext.current
            val compareFeedback = workbenchState.message
            // Keyed on the message, so a toast appears only when the message changes. The same
            // message twice in a row shows once, and null shows nothing.
            LaunchedEffect(compareFeedback) {
                val text = when (workbenchState.message) {
                    WorkbenchMessage.PentestRequired -> "'파일 탭에 추가'는 펜테스트가 필요합니다. 사이드바의 펜테스트에서 만료 전 저장하거나 '이번 세션만 승인'을 완료해 주세요."
                    WorkbenchMessage.TabLimit -> "비교할 파일을 고르려면 따로 업로드할 파일을 먼저 닫아 주세요."
                    null -> return@LaunchedEffect
                }
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
            // Remembered without keys, so the lambda is created once. The order is: close
            // features, return to the HOME tab, then log out.
            val closeAll: () -> Unit = remember {
                {
                    closeFeatures()
                    selectTab(AppTab.HOME)
                    viewModel.logout()
                }
            }
            // The code browser and history are closed before popping, so the screen underneath
            // does not inherit them.
            val navigateBack: () -> Unit = remember {
                {
                    codeBrowserViewModel.close()
                    historyViewModel.close()
                    pop()
                }
            }
            var confirmLogout by remember { mutableStateOf(false) }
            // Empty when the configured base URI has no host.
            val activeServer = UBGiteaOAuthDefaults.config.baseUri.host.orEmpty()
            // Rebuilt only when word wrap or font size changes, so consumers see a stable
            // instance.
            val codeViewerPreferences = remember(settingsState.codeWordWrapEnabled, settingsState.codeFontSizeSp) {
                CodeViewerPreferences(settingsState.codeWordWrapEnabled, settingsState.codeFontSizeSp)
            }
            // The back arrow appears only while features are open. On a branch detail it is hidden
            // in full-screen reading, and it is never shown on Settings or Compare.
            val showBack = when {
                !featureOpen -> false
                route is Route.BranchDetail -> !isReadingFullScreen(
                    codeBrowserState,
                    historyState
                )
                else -> route != Route.Settings && route != Route.Compare
            }
            // Set only when a file is open and it belongs to the same repository as the route. A
            // file from another repository left in the browser yields null, which disables the add
            // and remove buttons.
            val savedAnchorTab = (route as? Route.BranchDetail)?.let { detail ->
                (codeBrowserState as? CodeBrowserUiState.File)
                    ?.takeIf { it.target.repository == RepositoryCoordinates.of(detail.owner, detail.name) }
                    ?.let {
                        SavedCodeTab(detail.owner, detail.name, it.target.kind.name, it.target.ref, it.path)
                    }
            }
            val workbenchOpen = featureOpen
            val workbenchTabs = workbenchState.tabs
            val workbenchPending = workbenchState.pending
            val workbenchFetching = workbenchState.fetching
            // Keyed on the open flag, tabs, pending and fetching, so a new CodeWorkbench is built
            // only when one of these changes. It is null while features are closed.
            // onUsePickedCommit reads routeStack when it is invoked, so the current top route
            // decides. It does nothing unless that route is a BranchDetail.
            val workbench = remember(workbenchOpen, workbenchTabs, workbenchPending, workbenchFetching) {
                if (!featureOpen) null else CodeWorkbench(
                    tabs = workbenchState.tabs,
                    pending = workbenchState.pending,
                    fetching = workbenchState.fetching,
                    onOpenTab = workbenchViewModel::loadFile,
                    onSelectTab = workbenchViewModel::select,
                    onCloseTab = workbenchViewModel::close,
                    onRefresh = workbenchViewModel::refresh,
                    onUsePickedCommit = { commitId, shortId, path, side ->
                        val detail = routeStack.last() as? Route.BranchDetail
                        if (detail != null) {
                            workbenchViewModel.useCommitFile(
                                RepositoryCoordinates.of(detail.owner, detail.name),
                                commitId, shortId, path, side
                            )
                        }
                    }
                )
            }
            // The drawer also needs something to show: at least one tab, a pending item, or a
            // fetch in progress.
            val showWorkbench = featureOpen && route != Route.Settings && route != Route.Compare &&
                (workbenchState.tabs.isNotEmpty() ||
                    workbenchState.pending != null ||
                    workbenchState.fetching)
            val darkTheme = when (settingsState.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Edge-to-edge is reapplied with transparent bars whenever the theme flips, so the bar
            // icons match. There is nothing to undo on dispose.
            DisposableEffect(darkTheme) {
                val style = if (darkTheme) SystemBarStyle.dark(Color.TRANSPARENT)
                else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(
                    statusBarStyle = style,
                    navigationBarStyle = style
                )
                onDispose {}
            }

            UBGiteaTheme(darkTheme = darkTheme) {
                // The content is shifted up by this amount, and the same value is passed to the
                // code chrome and the drawer so they can pad it back.
                val chromeTopPadding: Dp = 128.dp
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
                    // 서브 화면이 열리면 글로벌 앱 바 자체를 렌더링하지 않는다.
                    val showAppBar = when {
                        featureOpen -> false
                        route == Route.Home || route == Route.Work ||
                            route == Route.Compare || route == Route.Settings ||
                            route == Route.Notifications -> true
                        else -> false
                    }
                    // The capsule follows the first listed repository. With no repositories it is
                    // null.
                    val activeCapsule = homeState.repositories.firstOrNull()?.let {
                        ContextCapsuleState("원격 + $activeServer", "${it.owner}/${it.name}", "main")
                    }
                    Column(Modifier.fillMaxSize()) {
                        // The badge shows "?" when notifications failed to load and nothing when
                        // the unread count is zero. Counts are capped at 99, so 150 shows as "99".
                        if (showAppBar) UBGiteaAppBar(
                            title = "유비지아",
                            tab = currentTab,

                            onSelectTab = { target -> selectTab(target) },
                            onSettings = {
                                closeFeatures()
                                routeStack = routeStack + Route.Settings
                            },
                            onNotifications = {
                                closeFeatures()
                                routeStack = routeStack + Route.Notifications
                                notificationsViewModel.load()
                            },
                            onSearch = {},
                            notificationCount = if (notificationsError(notificationsState)) "?" else unreadNotifications.takeIf { it > 0 }?.coerceAtMost(99)?.toString(),
                            contextCapsule = activeCapsule
                        )

                        Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Transitions are chosen from the feature flag, route and stack before and
                        // after, but the content itself depends only on the route.
                        AnimatedContent(
                            targetState = Triple(featureOpen, route, routeStack),
                            transitionSpec = { homeTransition(initialState.second, targetState.second, initialState.third, targetState.third, initialState.first, targetState.first) },
                            modifier = Modifier.fillMaxSize().offset(y = -chromeTopPadding), label = "home-transition"
                        ) { (_, screenRoute, _) -> when (screenRoute) {
                            Route.Home -> {
                                // Reloads on every entry to Home, not on recomposition.
                                LaunchedEffect(Unit) { homeViewModel.load() }
                                HomeScreen(
                                    state = homeState,
                                    onQuickAction = { action ->
                                        when (action) {
                                            HomeQuickAction.WORK -> selectTab(AppTab.WORK)
                                            HomeQuickAction.COMPARE -> selectTab(AppTab.COMPARE)
                                            HomeQuickAction.SETTINGS -> { routeStack = routeStack + Route.Settings }
                                            HomeQuickAction.HISTORY -> {}
                                            HomeQuickAction.ACTIVITY, HomeQuickAction.BLAME -> { routeStack = routeStack + Route.Notifications }
                                        }
                                    },
                                    onRecent = { _, _ -> },
                                    onRetry = homeViewModel::load
                                )
                            }
                            Route.Work -> {
                                LaunchedEffect(Unit) { workViewModel.load() }
                                WorkScreen(
                                    state = workState,
                                    onWorkItemSelected = { _, _ -> },
                                    onQuickCompare = { _ -> routeStack = routeStack + Route.Compare },
                                    onRequestPentest = { selectTab(AppTab.PENTEST) },
                                    onRefresh = workViewModel::load
                                )
                            }
                            Route.Settings -> SettingsScreen(
                                state = settingsState,
                                onEndpoint = viewModel::discover,
                                onEndpointDraftChange = viewModel::updateEndpointDraft,
                                onThemeModeSelected = settingsViewModel::selectTheme,
                                onLiveSyncIntervalSelected = settingsViewModel::selectLiveSyncInterval,
                                onBack = navigateBack,
                                onAutoShareToggled = settingsViewModel::toggleAutoShare,
                                onFavoritePushToggled = settingsViewModel::toggleFavoritePush,
                                onNotificationPairingRequested = {
                                    val repositoryState = state
                                    when {
                                        // Pairing needs an authenticated session. An authenticated
                                        // error or an expired session reports the failure instead
                                        // of starting a login.
                                        repositoryState is RepositoryListUiState.Authenticated -> settingsViewModel.requestNotificationPairing()
                                        repositoryState is RepositoryListUiState.Error && repositoryState.authenticated ->
                                            settingsViewModel.reportNotificationPairingPreconditionFailure(repositoryState.message)
                                        repositoryState == RepositoryListUiState.SessionExpired -> settingsViewModel.reportNotificationPairingPreconditionFailure("로그인이 만료되었습니다. 다시 로그인해 주세요.")
                                        else -> {
                                            // There is no usable session, so login starts and the
                                            // pairing intent is recorded. The repository-state
                                            // effect opens features once login reaches Success.
                                            pendingAction = APP_ACTION_PAIR_NTFY
                                            viewModel.login()
                                        }
                                    }
                                },
                                onNotificationPairingDismissed = settingsViewModel::clearNotificationPairingStatus,
                                onAutoShareApply = { settingsViewModel.applyAutoShare(settingsState.autoShareDraft) },
                                onAutoShareAction = { code, confirmed, allPublic -> settingsViewModel.applyAutoShareAction(code, confirmed, allPublic) },
                                onAutoShareDraftChange = settingsViewModel::updateAutoShareDraft,
                                onAutoShareRemove = settingsViewModel::removeAutoShare,
                                onFavoriteChange = settingsViewModel::toggleFavorite,
                                onAutoShareApplyPublic = { settingsViewModel.applyAutoShare(settingsState.autoShareDraft, true) },
                                onViewerSettingsChange = { wordWrap, fontSize -> settingsViewModel.updateViewerSettings(wordWrap, fontSize) },
                                onAppActionGuideToggled = settingsViewModel::toggleAppActionGuide,
                                onOperationReminderToggled = settingsViewModel::toggleOperationReminders,
                                onLogout = closeAll,
                                onKeepInstalledAppUpdated = settingsViewModel::keepInstalledAppUpdated,
                                onReminderTimeChange = settingsViewModel::setOperationReminderTime,
                                onNotificationToggled = settingsViewModel::toggleNotificationPush,
                                onNotificationMuteAndRegistrationChange = { muteAll, recordRegistrations ->
                                    settingsViewModel.setNotificationMuteAndRegistration(muteAll, recordRegistrations)
                                },
                                onNotificationPerEventChanged = { event, enabled -> settingsViewModel.setNotificationPerEvent(event, enabled) },
                                onNotificationsOpened = notificationsViewModel::load,
                                onDismissOperationReminder = settingsViewModel::dismissOperationReminder,
                                onSnoozeOperationReminder = {
                                    settingsViewModel.snoozeOperationReminder(10)
                                },
                                nativeUpdateEnabled = BuildConfig.NATIVE_UPDATE_ENABLED,
                                installedAppVersion = BuildConfig.VERSION_NAME
                            )
                            Route.Notifications -> {
                                LaunchedEffect(Unit) { notificationsViewModel.load() }
                                NotificationsScreen(
                                    state = notificationsState,
                                    onPrimaryAction = { action ->
                                        when {
                                            action.destination == MobileActionDestination.Analysis -> selectTab(AppTab.COMPARE)
                                            action.destination == MobileActionDestination.Notifications -> {}
                                            // If notifications are in an error state, a ntfy event
                                            // leads to Settings and restarts notification pairing.
                                            action.event.provider == "ntfy" && notificationsError(notificationsState) -> {
                                                closeFeatures()
                                                routeStack = routeStack + Route.Settings
                                                settingsViewModel.requestNotificationPairing()
                                            }
                                            else -> openActionEvent(
                                                event = action.event,
                                                notifications = notificationsState,
                                                close = { closeFeatures() },
                                                routeStack = routeStack,
                                                onSelectWorkItem = { owner, name, number, _ -> workItemsViewModel.openWorkItem(owner, name, number, "issue", null) },
                                                onSelectCommit = { _, _, _, _ -> },
                                                onSelectPullRequest = { owner, name, number, _ -> workItemsViewModel.openWorkItem(owner, name, number, "issue", null) }
                                            )
                                        }
                                    },
                                    onDismiss = { action ->
                                        val event = action.event
                                        if (event.provider == "gitea" && !event.id.startsWith(ACTIVITY_EVENT_PREFIX)) {
                                            // Gitea events whose id lacks the activity prefix are
                                            // acknowledged by event id. All other events are
                                            // dismissed by action key.
                                            notificationsViewModel.acknowledge(event.id)
                                        } else {
                                            notificationsViewModel.dismiss(action.key)
                                        }
                                    },
                                    onRefresh = notificationsViewModel::load
                                )
                            }
                            Route.Compare -> CompareScreen(
                                workbench = workbench,
                                state = workbenchState.compare,
                                versions = versionsOf(workbenchState),
                                commitPicker = commitPickerOf(workbenchState),
                                actionInFlight = workbenchState.actionInFlight,
                                onChangeCompare = { workbenchViewModel.change(CompareDraft(it.left, it.right ?: RepositoryCoordinates.of(it.left.owner, it.left.name), it.leftRef, it.rightRef, it.leftPath, it.rightPath)) },
                                onPickVersion = { workbenchViewModel.pickVersion(it) },
                                onExitCompare = { workbenchViewModel.close() },
                                onPickCommit = { workbenchViewModel.pickCommit(it) },
                                onCloseCommitPicker = { workbenchViewModel.dismissCommit() },
                                onAddCommitSelection = { _, path -> workbenchViewModel.usePicked(path) },
                                onCloseCommitBundle = { _, _ -> workbenchViewModel.dismissCommit() },
                                onCreateCommitBundle = { _, _, _ -> workbenchViewModel.dismissCommit() },
                                onRunMultiCommit = { workbenchViewModel.loadVersions() },
                                onPrepareMultiCommit = { workbenchViewModel.loadVersions() },
                                onRunVersionCompare = workbenchViewModel::loadVersions,
                                onOpenShortId = { editor -> workbenchViewModel.registerShortId(editor).also { workbenchViewModel.change(compareStateOf(workbenchState.compare).draft) } },
                                onLoadFile = { workbenchViewModel.loadFile(it) },
                                onChangeFile = { workbenchViewModel.update(it.file) },
                                onChangeSide = { workbenchViewModel.change(compareStateOf(workbenchState.compare).draft) },
                                onTogglePentest = { selectTab(AppTab.PENTEST) },
                                onOpenChange = { onOpenChange(codeBrowserViewModel, historyViewModel, viewModel, routeStack) }
                            )
                            Route.Pentest -> {
                                LaunchedEffect(Unit) { viewModel.loadOrganizations() }
                                PentestScreen(
                                    state = pentestStateOf(state),
                                    selectedPreset = selectedPentestPresetOf(state),
                                    selectedContext = selectedPentestContextOf(state),
                                    onOrganizationManagement = { closeFeatures(); routeStack = routeStack + Route.Settings },
                                    onAction = viewModel::request,
                                    onSelectPreset = viewModel::selectPentestPreset,
                                    onSelectContext = viewModel::selectPentestContext,
                                    onToggleView = viewModel::setPentestViewFilter,
                                    onEdit = { preset, name, description, tools, scopeType, template ->
                                        viewModel.updatePentestPreset(preset.id, name, description, tools, scopeType, template)
                                    },
                                    onCreate = { name, description, scopeType ->
                                        viewModel.createPentestPreset(name, description, scopeType, listOf("dast_zap"), null)
                                    },
                                    onDelete = viewModel::deletePentestPreset
                                )
                            }
                            is Route.WorkItem -> {
                                // This route renders nothing of its own and only routes back
                                // through navigateBack.
                                BackHandler(enabled = true) { navigateBack() }
                            }
                            is Route.BranchDetail -> {
                                // Saved per owner, name and branch, so opening a different branch
                                // starts with detailEntered set to false.
                                var detailEntered by rememberSaveable(screenRoute.owner, screenRoute.name, screenRoute.branch) { mutableStateOf(false) }
                                val coordinates = RepositoryCoordinates.of(screenRoute.owner, screenRoute.name)
                                // Back steps out one layer at a time, in this order: history blob
                                // back to file, closing history, file back to tree, and finally
                                // leaving the entered detail.
                                BackHandler(enabled = featureOpen && route is Route.BranchDetail) {
                                    val browserState = codeBrowserState
                                    // History counts as full screen when either the before blob or
                                    // the after blob is loaded.
                                    val historyFullScreen = historyState.file?.let { it.beforeBlob != null || it.afterBlob != null } == true
                                    when {
                                        browserState is CodeBrowserUiState.File && historyFullScreen -> historyViewModel.backToFile()
                                        historyState.isOpen -> historyViewModel.close()
                                        browserState is CodeBrowserUiState.File -> codeBrowserViewModel.backToTree()
                                        else -> detailEntered = false
                                    }
                                }
                                // An image counts as external when its host differs from the
                                // active server host or its URL carries user info. Links with user
                                // info are ignored by codeOnOpenUrl.
                                WorkItemDetailScreen(
                                    owner = screenRoute.owner,
                                    repository = screenRoute.name,
                                    branch = screenRoute.branch,
                                    state = workItemDetailStateOf(workItemsState),
                                    onCommitSelected = { commit, shortId -> workbenchViewModel.useCommitFile(RepositoryCoordinates.of(screenRoute.owner, screenRoute.name), commit, shortId, null, FileSide.AFTER) },
                                    onCreateIssue = workItemsViewModel::createIssue,
                                    onCreatePullRequest = workItemsViewModel::createPullRequest,
                                    onRefresh = workItemsViewModel::load,
                                    codeBrowserState = codeBrowserState,
                                    codeHistoryState = historyState,
                                    codePreferences = codeViewerPreferences,
                                    codeChrome = CodeChromeState(
                                        topPadding = chromeTopPadding,
                                        isExternalImage = { url ->
                                            url.toUri().host != URI("https", activeServer, "/", null).host || url.toUri().userInfo != null
                                        }
                                    ),
                                    onBackToBoard = { detailEntered = false },
                                    codeTitle = codeBrowserViewModel.state.value.pathLabel,
                                    initialTab = null,
                                    onBranchCodeOpen = {
                                        val currentState = codeBrowserState
                                        if (detailEntered && currentState !is CodeBrowserUiState.Loading) {
                                            // The first tap only marks the detail as entered. It
                                            // opens the browser with tree focus unless a file is
                                            // already shown. Later taps open the browser directly,
                                            // except while it is loading.
                                            codeBrowserViewModel.openBrowser(WorkUiState.CurrentHead.Branch, coordinates, it)
                                        } else {
                                            detailEntered = true
                                            if (currentState !is CodeBrowserUiState.File) {
                                                codeBrowserViewModel.openBrowser(WorkUiState.CurrentHead.Branch, coordinates, it, focusTree = true)
                                            }
                                        }
                                    },
                                    onSaveCodeTab = { _, _, _, _, _ -> savedAnchorTab?.let { workbenchViewModel.add(it) } },
                                    onSelectSavedCodeTab = { tab -> detailEntered = true; val branch = tab.addressedBranch() ?: return@WorkItemDetailScreen; routeStack = routeStack + Route.BranchDetail(branch.owner, branch.repository, branch.name); workbenchViewModel.stageSaved(tab) },
                                    onRemoveSavedCodeTab = { tab -> workbenchViewModel.close(tab) },
                                    onLoadWorkItem = workItemsViewModel::loadWorkItemDetail,
                                    onLoadCodeTab = { workbenchViewModel.stageSaved(it) },
                                    onTogglePentest = { selectTab(AppTab.PENTEST) },
                                    onOpenChange = { onOpenChange(codeBrowserViewModel, historyViewModel, viewModel, routeStack) },
                                    codeBrowserOnOpenFile = { path -> codeBrowserViewModel.selectFilePath(CodeBrowserUiState.Loading(WorkUiState.CurrentHead.Branch, path), detailEntered) },
                                    codeBrowserOnOpenDirectory = { path -> codeBrowserViewModel.selectFilePath(CodeBrowserUiState.Loading(WorkUiState.CurrentHead.Branch, path), detailEntered) },
                                    codeBrowserOnLoadFolderItem = { path -> codeBrowserViewModel.loadFolderItems(path) },
                                    codeBrowserOnBack = {
                                        val file = codeBrowserState as? CodeBrowserUiState.File
                                        if (!detailEntered && file != null) {
                                            // Outside the entered detail, back from a file returns
                                            // to the tree. Otherwise it leaves the entered detail.
                                            codeBrowserViewModel.backToTree()
                                        } else { detailEntered = false }
                                    },
                                    codeBrowserOnBackToTree = {
                                        codeBrowserViewModel.backToTree()
                                    },
                                    codeBrowserOnSwap = { path -> codeBrowserViewModel.swapTerminology(CodeBrowserUiState.Loading(WorkUiState.CurrentHead.Branch, path)) },
                                    codeOnDismissHistory = historyViewModel::close,
                                    codeOnOpenUrl = { url ->
                                        if (url.toUri().userInfo != null) return@WorkItemDetailScreen
                                        val target = screenRoute
                                        when (val current = codeBrowserState) {
                                        is CodeBrowserUiState.File -> codeBrowserViewModel.selectFilePath(CodeBrowserUiState.Loading(current.head, current.path), detailEntered)
                                        else -> codeBrowserViewModel.openBrowser(WorkUiState.CurrentHead.Branch, RepositoryCoordinates.of(target.owner, target.name), target.branch)
                                        }
                                    },
                                    codeOnHistoryBlobBack = historyViewModel::backToFile,
                                    codeOnLoadHistoryFile = historyViewModel::openFile,
                                    codeOnOpenHistoryBlob = historyViewModel::openBlob,
                                )
                            }
                        } }
                        }
                        // The pentest badge shows only when tasks are loaded and at least one task
                        // is open.
                        if (showAppBar) BottomNavBar(currentTab, pentestAttention = pentestStateOf(state).let { it is com.alletix.ubgitea.feature.tasks.PentestUiState.Loaded && it.tasks.any { task -> task.isOpen } }) { target -> selectTab(target) }
                    }
                    // requireNotNull cannot fail here. showWorkbench is only true when featureOpen
                    // is true, and workbench is non-null whenever featureOpen is true. Screens at
                    // least 720 dp wide get the wide drawer layout.
                    if (showWorkbench) WorkbenchDrawer(
                        workbench = requireNotNull(workbench),
                        wide = LocalConfiguration.current.screenWidthDp >= 720,
                        chromeTopPadding = chromeTopPadding,
                        onClose = { closeFeatures() },
                        onChangeCompare = { onChangeCompare(viewModel, routeStack, it) },
                        onOpenHistory = {
                            val detail = routeStack.last() as? Route.BranchDetail
                            val coords = detail?.let { RepositoryCoordinates.of(it.owner, it.name) }
                            if (coords != null && it != null) {
                                // Opens history only when the top route is a branch detail and a
                                // commit is given.
                                historyViewModel.openFileFromCommit(it, coords)
                            }
                        }
                    )
                    // Start padding shrinks from 18 dp to 2 dp when the back button replaces the
                    // logo.
                    Row(
                        Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(start = if (showBack) 2.dp else 18.dp, end = 8.dp, top = 6.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (showBack) IconButton(onClick = navigateBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "뒤로가기") } else {
                            UBGiteaLogo(Modifier.size(28.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(secondaryTitle(route), fontFamily = AndroidweomFamily, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                            if (route is Route.BranchDetail) {
                                Spacer(Modifier.width(4.dp))
                                val linkCoordinates = RepositoryCoordinates.of(route.owner, route.name)
                                val selectedTab = savedAnchorTab
                                // The link is enabled only when the repository list contains these
                                // coordinates.
                                val activeRepository = repositoryStateOf(state).firstOrNull {
                                    it.coordinates == linkCoordinates
                                }
                                IconButton(onClick = {
                                    activeRepository?.let { openInBrowser(this@MainActivity, it.url) }
                                }, enabled = activeRepository != null) {
                                    Icon(Icons.Rounded.Link, contentDescription = "Gitea 원본")
                                }
                                IconButton(onClick = {
                                    if (selectedTab != null) workbenchViewModel.add(selectedTab)
                                }, enabled = selectedTab != null) { Icon(Icons.Rounded.Compare, contentDescription = "파일 탭에 추가") }
                                // Removes the tab only if an equal entry is currently in the
                                // workbench tabs.
                                IconButton(onClick = {
                                    selectedTab?.let { workbenchState.tabs.firstOrNull { entry -> entry == it }?.let(workbenchViewModel::close) }
                                }, enabled = selectedTab != null) { Icon(Icons.Rounded.Close, contentDescription = "파일 탭 제거") }
                            }
                        }
                    }
                }
            }
            }
        }
        // Both calls handle the launching intent once per onCreate. The favourite-push target is
        // consumed here and again after it has been applied.
        consumeCallback(intent)
        consumeFavoritePushTarget(intent)
    }
}
