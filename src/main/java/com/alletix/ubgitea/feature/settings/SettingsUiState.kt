/*
 * Immutable snapshot of the settings screen's values; the two flags without defaults must always
 * be supplied.
 */
package com.alletix.ubgitea.feature.settings

import com.alletix.ubgitea.core.settings.AppSettingsStore
import com.alletix.ubgitea.core.settings.ThemeMode

data class SettingsUiState(
    val reactiveAuthRetryEnabled: Boolean,
    val favoritePushNotificationsEnabled: Boolean,
    val codeWordWrapEnabled: Boolean = true,
    val codeFontSizeSp: Int = AppSettingsStore.DEFAULT_CODE_FONT_SIZE_SP,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
)
