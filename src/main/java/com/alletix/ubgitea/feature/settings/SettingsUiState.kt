package com.alletix.ubgitea.feature.settings

import com.alletix.ubgitea.core.settings.ThemeMode

/**
 * The view model fills every field from the store, so these defaults go unused there.
 */
data class SettingsUiState(
    val reactiveAuthRetryEnabled: Boolean,
    val favoritePushNotificationsEnabled: Boolean,
    val codeWordWrapEnabled: Boolean = true,
    val codeFontSizeSp: Int = 13,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
)
