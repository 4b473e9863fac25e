package com.alletix.ubgitea.core.update

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Recebe o estado de uma sessão do [android.content.pm.PackageInstaller].
 *
 * Com [android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION] abre o Intent de
 * confirmação que vem no extra [Intent.EXTRA_INTENT]. Cancelamentos e falhas traduzem-se em
 * [InstallFailure] e são enviados para [AppInstallResults]; o sucesso não é reportado.
 */
class AppInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such a broadcast is reported as
        // FAILED.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                // Without the confirmation Intent the install cannot go on, so it is reported as a
                // failure and await does not hang.
                if (confirm == null) {
                    AppInstallResults.report(InstallFailure.FAILED)
                    return
                }
                // A receiver context has no task, so FLAG_ACTIVITY_NEW_TASK is required to start
                // the Activity.
                try {
                    // Sai para o diálogo de confirmação de sistema (Activity vinda de fora da app).
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: ActivityNotFoundException) {
                    AppInstallResults.report(InstallFailure.FAILED)
                }
            }
            // Success sends nothing, so await keeps suspending.
            PackageInstaller.STATUS_SUCCESS -> Unit
            // Only a user abort maps to CANCELLED; every other status is FAILED.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                AppInstallResults.report(InstallFailure.CANCELLED)
            else -> AppInstallResults.report(InstallFailure.FAILED)
        }
    }
}
