/*
 * Defines the app's user settings. Only the two auth and push flags must be implemented. The other
 * members have fixed defaults and setters that do nothing, so an implementation that skips them
 * always reports the defaults and ignores writes.
 */
package com.alletix.ubgitea.core.settings

interface AppSettingsStore {
    fun isReactiveAuthRetryEnabled(): Boolean

    fun setReactiveAuthRetryEnabled(enabled: Boolean)

    fun isFavoritePushNotificationsEnabled(): Boolean

    fun setFavoritePushNotificationsEnabled(enabled: Boolean)

    fun isCodeWordWrapEnabled(): Boolean = true

    fun setCodeWordWrapEnabled(enabled: Boolean) {}

    fun codeFontSizeSp(): Int = DEFAULT_CODE_FONT_SIZE_SP

    fun setCodeFontSizeSp(size: Int) {}

    fun homeSource(): String? = null

    fun setHomeSource(source: String) {}

    fun themeMode(): ThemeMode = ThemeMode.SYSTEM

    fun setThemeMode(mode: ThemeMode) {}

    fun isOutlineAboveFolders(): Boolean = false

    fun setOutlineAboveFolders(above: Boolean) {}

    fun codeSidePaneWidthDp(): Int? = null

    fun setCodeSidePaneWidthDp(widthDp: Int?) {}

    fun savedCodeTabs(): List<String> = emptyList()

    fun setSavedCodeTabs(tabs: List<String>) {}

    companion object {
        const val DEFAULT_CODE_FONT_SIZE_SP = 13
        /**
         * These are the only valid code font sizes. The default of 13 is one of them, so falling
         * back to it always gives a valid size.
         */
        val CODE_FONT_SIZES_SP = listOf(11, 12, 13, 14, 16)
    }
}
