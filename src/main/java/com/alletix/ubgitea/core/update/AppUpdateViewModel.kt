/*
 * Keeps the update screen state in one StateFlow and runs two separate coroutines. The check job
 * fetches the latest release and compares its version code with the installed one. The install job
 * copies download progress and the install phase into state through callbacks. Each job field
 * blocks a second run while its job is still active.
 */
package com.alletix.ubgitea.core.update

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AppUpdateViewModel(
    private val source: AppReleaseSource,
    private val installedVersionCode: Int,
    installedVersionName: String,
    private val installer: AppUpdateInstaller,
) : ViewModel() {
    private val mutableState = MutableStateFlow(AppUpdateUiState(installedVersionName = installedVersionName))
    val state: StateFlow<AppUpdateUiState> = mutableState.asStateFlow()
    /**
     * This flag is set on the first checkAtLaunch call, so later launch calls on the same instance
     * skip the check.
     */
    private var checkedAtLaunch = false
    /**
     * A check requested while this job is active is dropped, and so is that request's prompt flag.
     */
    private var operation: Job? = null
    private var installation: Job? = null

    fun checkAtLaunch() {
        if (checkedAtLaunch) return
        checkedAtLaunch = true
        check(prompt = true)
    }

    fun checkNow() = check(prompt = false)

    fun dismissPrompt() = mutableState.update { it.copy(prompt = null) }

    fun installUpdate() {
        // A second install request is ignored while one is running. The prompt is cleared and
        // progress is reset to 0 before the new job starts.
        if (installation?.isActive == true) return
        mutableState.update { it.copy(prompt = null, install = InstallStep.DOWNLOADING, downloaded = 0f) }
        installation = viewModelScope.launch {
            val failure = installer.install(
                onProgress = { progress -> mutableState.update { it.copy(downloaded = progress) } },
                onInstalling = { mutableState.update { it.copy(install = InstallStep.INSTALLING) } },
            )
            // A CANCELLED result puts the step back to IDLE, and any other returned value shows as
            // FAILED.
            mutableState.update {
                it.copy(
                    install = if (failure == InstallFailure.CANCELLED) InstallStep.IDLE else InstallStep.FAILED,
                )
            }
        }
    }

    fun cancelInstall() {
        // The job may end before its final state update runs, so the step is set to IDLE here too.
        installation?.cancel()
        mutableState.update { it.copy(install = InstallStep.IDLE) }
    }

    private fun check(prompt: Boolean) {
        if (operation?.isActive == true) return
        mutableState.update { it.copy(check = UpdateCheck.CHECKING) }
        operation = viewModelScope.launch {
            val release = source.latest()
            mutableState.update {
                when {
                    // A failed fetch leaves any release found earlier in place.
                    release == null -> it.copy(check = UpdateCheck.FAILED)
                    // For example, installed code 8 and release code 9 give AVAILABLE. Only launch
                    // checks raise a prompt, while manual checks keep the current one.
                    release.versionCode > installedVersionCode -> it.copy(
                        check = UpdateCheck.AVAILABLE,
                        available = release,
                        prompt = if (prompt) release else it.prompt,
                    )
                    else -> it.copy(check = UpdateCheck.UP_TO_DATE, available = null, prompt = null)
                }
            }
        }
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Asking for any other class throws IllegalArgumentException, and the cast to T is
            // unchecked.
            require(modelClass.isAssignableFrom(AppUpdateViewModel::class.java))
            return AppUpdateViewModel(
                source = HttpAppReleaseSource(),
                installedVersionCode = 8,
                installedVersionName = "0.2.6",
                installer = SessionAppInstaller(application),
            ) as T
        }
    }
}
