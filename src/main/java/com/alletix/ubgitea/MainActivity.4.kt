package com.alletix.ubgitea

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.alletix.ubgitea.core.update.InstallStep
import com.alletix.ubgitea.feature.compare.LocalCodeWorkbench
import com.alletix.ubgitea.feature.compare.rememberCodeWorkbench
import com.alletix.ubgitea.feature.repositories.RepositoryListUiState
import com.alletix.ubgitea.ui.components.ExitConfirmDialog
import com.alletix.ubgitea.ui.components.SplashOverlay
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.shell.AppTab

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the status and navigation bars, so the composables below must apply
        // system bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)

        setContent {
            val sessionState by viewModel.state.collectAsState()
            val updateState by updateViewModel.state.collectAsState()
            // Both flags use rememberSaveable so a rotation or process restore neither reopens the
            // exit prompt nor replays the boot splash.
            var confirmExit by rememberSaveable { mutableStateOf(false) }
            var bootSplashRemaining by rememberSaveable { mutableStateOf(true) }
            // While the exit confirmation is up, no back handler is registered here, so a back
            // press is not routed to the navigator.
            val systemDrawerLocked = confirmExit
            if (!systemDrawerLocked) {
                BackHandler {
                    navigator.navigateBack()
                }
            }
            // This is true only for a Loading state that asks for the blocking loader; any other
            // state gives false.
            val isConnecting = (sessionState as? RepositoryListUiState.Loading)?.showBlockingLoader == true
            errorSnackbarEffect(snackbarHostState, sessionState, isConnecting, updateState)
            val workbench = rememberCodeWorkbench()
            CompositionLocalProvider(LocalCodeWorkbench provides workbench) {
                UbGiteaApp(
                    snackbarHostState = snackbarHostState,
                    sessionState = sessionState,
                    isConnecting = isConnecting,
                    onAddAccount = { retryVisibleSession() },
                    onDismissError = { viewModel.consumeError() },
                    onConfirmAuthorization = { viewModel.confirmAuthorization() },
                    onDismissAuthorization = { viewModel.dismissAuthorization() },
                    onSelectTab = { tab ->
                        when (tab) {
                            AppTab.Repository -> navigator.showRepositories()
                            AppTab.Project -> navigator.showProjects()
                            AppTab.Preference -> navigator.showPreferences()
                            AppTab.More -> navigator.showMore()
                        }
                    },
                    onRepositorySearchChange = viewModel::updateRepositorySearch,
                    onConsumeClipboard = { viewModel.consumeClipboardSuggestion() },
                    onRefreshRepositories = { viewModel.reload() },
                    onRefreshProjects = { viewModel.refreshProjects() },
                    updateState = updateState,
                    onDownloadUpdate = { updateViewModel.download() },
                    onOpenInstaller = { updateViewModel.openInstaller() },
                    onOpenReleasePage = {
                        val route = Route.UpdateDialog(
                            version = "",
                            changelog = "",
                            downloadUrl = "https://git.example/ubgitea/releases",
                        )
                        navigator.navigateTo(route)
                    },
                    onDismissUpdatePrompt = { updateViewModel.dismissPrompt() },
                    onDismissInstallDialog = { updateViewModel.dismissInstallDialog() },
                    navigator = navigator,
                    bootSplashRemaining = bootSplashRemaining,
                    onBootSplashFinished = { bootSplashRemaining = false },
                    systemDrawerLocked = systemDrawerLocked,
                    onSystemDrawerLunch = { navigator.drawerClose() },
                )
            }
            // Keyed on viewModel, this collection starts once and runs until the content leaves
            // composition. Every startup release it receives becomes the prompt.
            LaunchedEffect(viewModel) {
                updateViewModel.startupCheck.collect { release ->
                    updateViewModel.presentUpdatePrompt(release)
                }
            }
            // The prompt dialog exists only while updateState.prompt is set; closing it goes
            // through dismissPrompt.
            if (updateState.prompt != null) {
                val release = updateState.prompt!!
                AlertDialog(
                    onDismissRequest = updateViewModel::dismissPrompt,
                    title = { Text(stringResource(R.string.update_dialog_title)) },
                    text = {
                        Text(
                            stringResource(
                                R.string.update_dialog_message,
                                updateState.currentVersion,
                                release.version,
                            ),
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = this::startUpdateDownload) {
                            Text(stringResource(R.string.update_install_close))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = updateViewModel::dismissPrompt) {
                            Text(stringResource(R.string.common_close))
                        }
                    },
                )
            }
            // Exactly one install dialog is shown per step, and IDLE shows none.
            when (updateState.install) {
                InstallStep.IDLE -> Unit
                InstallStep.DOWNLOADING,
                InstallStep.INSTALLING,
                -> {
                    // The button reads as cancel while downloading and as close once installing
                    // has begun.
                    val isDownloading = updateState.install == InstallStep.DOWNLOADING
                    // The empty onDismissRequest keeps back presses and outside taps from closing
                    // the progress dialog, so only the button can leave it.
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
                                    // downloaded is a 0..1 fraction for the progress bar, and the
                                    // text truncates it: 0.437 shows 43 and 0.999 shows 99.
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
                                    // No progress value is passed, so the bar is indeterminate
                                    // while installing.
                                    LinearProgressIndicator(
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                        },
                    )
                }
                // On failure the confirm button sends the user to the release page to install by
                // hand, and the dismiss button only closes the dialog.
                InstallStep.FAILED -> {
                    AlertDialog(
                        onDismissRequest = updateViewModel::dismissInstallDialog,
                        title = { Text(stringResource(R.string.update_install_failed)) },
                        text = { Text(stringResource(R.string.update_install_failed_message)) },
                        confirmButton = {
                            TextButton(onClick = this::openReleasePage) {
                                Text(stringResource(R.string.update_install_manual))
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = updateViewModel::dismissInstallDialog) {
                                Text(stringResource(R.string.update_install_close))
                            }
                        },
                    )
                }
            }
            if (confirmExit) {
                ExitConfirmDialog(
                    onDismiss = { confirmExit = false },
                    onConfirm = { finish() },
                )
            }
            // This is composed last so it draws over the app content. It stays visible while the
            // boot splash is pending or while sessionReadyOrNull returns a non-null value.
            SplashOverlay(
                bootSplashRemaining || sessionReadyOrNull(sessionState) != null,
            )
        }
    }

}
