package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alletix.ubgitea.core.update.AppUpdateViewModel
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserViewModel
import com.alletix.ubgitea.feature.compare.CodeWorkbenchViewModel
import com.alletix.ubgitea.feature.history.HistoryViewModel
import com.alletix.ubgitea.feature.home.HomeViewModel
import com.alletix.ubgitea.feature.notifications.NotificationsViewModel
import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel
import com.alletix.ubgitea.feature.settings.SettingsViewModel
import com.alletix.ubgitea.feature.work.WorkViewModel
import com.alletix.ubgitea.feature.workitems.WorkItemsViewModel
import com.alletix.ubgitea.ui.navigation.Route

class MainActivity : ComponentActivity() {
    private val viewModel: RepositoryListViewModel by viewModels { RepositoryListViewModel.Factory(application) }
    private val codeBrowserViewModel: CodeBrowserViewModel by viewModels { CodeBrowserViewModel.Factory(application) }
    private val historyViewModel: HistoryViewModel by viewModels { HistoryViewModel.Factory(application) }
    private val workItemsViewModel: WorkItemsViewModel by viewModels { WorkItemsViewModel.Factory(application) }
    private val notificationsViewModel: NotificationsViewModel by viewModels { NotificationsViewModel.Factory(application) }
    private val settingsViewModel: SettingsViewModel by viewModels { SettingsViewModel.Factory(application) }
    private val homeViewModel: HomeViewModel by viewModels { HomeViewModel.Factory(application) }
    private val workViewModel: WorkViewModel by viewModels { WorkViewModel.Factory(application) }
    private val workbenchViewModel: CodeWorkbenchViewModel by viewModels { CodeWorkbenchViewModel.Factory(application) }

    // Retries the update install once the user has granted the install-unknown-apps permission.
    private val allowInstalls =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is not read; the permission is checked again directly, so coming
            // back without granting it leaves the update uninstalled.
            if (packageManager.canRequestPackageInstalls()) updateViewModel.installUpdate()
        }
    /**
     * Declared after the launcher that uses it; this works because viewModels is lazy and is only
     * read once the callback runs.
     */
    private val updateViewModel: AppUpdateViewModel by viewModels { AppUpdateViewModel.Factory(application) }
    /**
     * Registered at construction because launchers must be registered before the activity starts;
     * the grant result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Held in Compose state so setting it recomposes readers; null means no route is pending.
     */
    private var pendingFavoritePushRoute by mutableStateOf<Route.BranchDetail?>(null)

}
