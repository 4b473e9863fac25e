/*
 * Mirrors the persisted settings store for the settings screen. The state is read from the store
 * once, at construction. Each setter writes the store first and then copies the new value into the
 * exposed flow. Changes made to the store by other code after construction therefore do not show
 * up here. The factory builds the model on the store that the application-wide settings session
 * returns.
 */
package com.alletix.ubgitea.feature.settings

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.core.settings.AppSettingsStore
import com.alletix.ubgitea.core.settings.ThemeMode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsViewModel(private val store: AppSettingsStore) : ViewModel() {
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any class that a SettingsViewModel cannot be
            // assigned to, so the unchecked cast below runs only for compatible types.
            require(modelClass.isAssignableFrom(SettingsViewModel::class.java))
            return SettingsViewModel(AppSettingsSession.store(application)) as T
        }
    }

    /**
     * Seeded from the store once; nothing here observes later store changes.
     */
    private val mutableState = MutableStateFlow(
        SettingsUiState(
            reactiveAuthRetryEnabled = store.isReactiveAuthRetryEnabled(),
            favoritePushNotificationsEnabled = store.isFavoritePushNotificationsEnabled(),
            codeWordWrapEnabled = store.isCodeWordWrapEnabled(),
            codeFontSizeSp = store.codeFontSizeSp(),
            themeMode = store.themeMode(),
        ),
    )
    val state: StateFlow<SettingsUiState> = mutableState.asStateFlow()

    fun setReactiveAuthRetryEnabled(enabled: Boolean) {
        store.setReactiveAuthRetryEnabled(enabled)
        // Copying from the current value keeps every other field; if the store call throws, the
        // state is left unchanged.
        mutableState.value = mutableState.value.copy(reactiveAuthRetryEnabled = enabled)
    }

    fun setFavoritePushNotificationsEnabled(enabled: Boolean) {
        store.setFavoritePushNotificationsEnabled(enabled)
        mutableState.value = mutableState.value.copy(favoritePushNotificationsEnabled = enabled)
    }

    fun setThemeMode(mode: ThemeMode) {
        store.setThemeMode(mode)
        mutableState.value = mutableState.value.copy(themeMode = mode)
    }

    fun setCodeWordWrapEnabled(enabled: Boolean) {
        store.setCodeWordWrapEnabled(enabled)
        mutableState.value = mutableState.value.copy(codeWordWrapEnabled = enabled)
    }

    fun setCodeFontSizeSp(size: Int) {
        // A size outside the allowed set is ignored, so neither the store nor the state changes.
        if (size !in AppSettingsStore.CODE_FONT_SIZES_SP) return
        store.setCodeFontSizeSp(size)
        mutableState.value = mutableState.value.copy(codeFontSizeSp = size)
    }
}
