package com.alletix.ubgitea

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import com.alletix.ubgitea.ui.navigation.Route

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, which the result API
     * requires.
     */
    private val allowInstalls: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Check again after returning from the settings screen.
            updateViewModel.dismissPrompt()
            // The result code is ignored; the permission is checked again either way.
            updateViewModel.checkForUpdate()
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent first: consumeCallback replaces it with a copy without data, and
        // doing that after this call would bring the data back.
        setIntent(intent)
        consumeCallback(intent)
        consumeFavoritePushTarget(intent)
    }

    private fun openAuthorizationTab(uri: String) {
        try {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(uri))
        } catch (_: ActivityNotFoundException) {
            viewModel.browserLaunchFailed()
        }
    }

    /**
     * Starts an in-app update. Without permission to install packages, the user is sent to the
     * per-app "allow installs" screen instead.
     */
    private fun startUpdate() {
        if (packageManager.canRequestPackageInstalls()) {
            updateViewModel.installUpdate()
            return
        }
        // Hand the in-app prompt over to the system settings screen before it appears.
        updateViewModel.dismissPrompt()
        Toast.makeText(this, R.string.update_allow_installs, Toast.LENGTH_LONG).show()
        try {
            // The "package:" URI opens the screen for this app only.
            allowInstalls.launch(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
        } catch (_: ActivityNotFoundException) {
            // No settings screen to open on this device.
        }
    }

    private fun consumeCallback(intent: Intent?) {
        // Intents without data are not callbacks.
        val uri = intent?.dataString ?: return
        // Clear the data so the callback is handled only once.
        setIntent(Intent(intent).setData(null))
        viewModel.handleCallback(uri)
    }

    private fun consumeFavoritePushTarget(intent: Intent?) {
        // All three extras are required; if any is missing, none are removed and no route is set.
        val owner = intent?.getStringExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_OWNER") ?: return
        val name = intent.getStringExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_NAME") ?: return
        val branch = intent.getStringExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_REF") ?: return

        // Remove the extras so a recreation does not replay the same route.
        intent.removeExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_OWNER")
        intent.removeExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_NAME")
        intent.removeExtra("com.alletix.ubgitea.EXTRA_FAVORITE_PUSH_REF")
        pendingFavoritePushRoute = Route.BranchDetail(owner, name, "BRANCH", branch)
    }
}
