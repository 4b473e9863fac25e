/*
 * Implements AppSettingsStore on a private SharedPreferences file, with one key per setting. Each
 * getter supplies its own default for a missing key, and writes go through apply(), which updates
 * memory right away and saves to disk asynchronously. The font size, theme and side pane width are
 * checked or mapped on read, so stale or invalid stored values fall back to defaults instead of
 * failing.
 */
package com.alletix.ubgitea.core.settings

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException

class SharedPreferencesAppSettingsStore(context: Context) : AppSettingsStore {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun isReactiveAuthRetryEnabled(): Boolean {
        // Off until the user turns it on.
        return preferences.getBoolean(KEY_REACTIVE_AUTH_RETRY, false)
    }

    override fun setReactiveAuthRetryEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_REACTIVE_AUTH_RETRY, enabled)
            .apply()
    }

    override fun isFavoritePushNotificationsEnabled(): Boolean {
        // On by default, so push notifications stay enabled until the user turns them off.
        return preferences.getBoolean(KEY_FAVORITE_PUSH_NOTIFICATIONS, true)
    }

    override fun setFavoritePushNotificationsEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_FAVORITE_PUSH_NOTIFICATIONS, enabled)
            .apply()
    }

    override fun isCodeWordWrapEnabled(): Boolean {
        return preferences.getBoolean(KEY_CODE_WORD_WRAP, true)
    }

    override fun setCodeWordWrapEnabled(enabled: Boolean) {
        preferences.edit()
            .putBoolean(KEY_CODE_WORD_WRAP, enabled)
            .apply()
    }

    override fun codeFontSizeSp(): Int {
        val stored = preferences.getInt(
            KEY_CODE_FONT_SIZE,
            AppSettingsStore.DEFAULT_CODE_FONT_SIZE_SP,
        )
        // A stored value outside the allowed list is ignored: a stored 15 reads back as 13.
        return if (stored in AppSettingsStore.CODE_FONT_SIZES_SP) {
            stored
        } else {
            AppSettingsStore.DEFAULT_CODE_FONT_SIZE_SP
        }
    }

    override fun setCodeFontSizeSp(size: Int) {
        // Sizes outside the list are dropped without an error. Calling this with 15 keeps the
        // previously saved size.
        if (size !in AppSettingsStore.CODE_FONT_SIZES_SP) return
        preferences.edit().putInt(KEY_CODE_FONT_SIZE, size).apply()
    }

    override fun homeSource(): String? {
        return preferences.getString(KEY_HOME_SOURCE, null)
    }

    override fun setHomeSource(source: String) {
        preferences.edit().putString(KEY_HOME_SOURCE, source).apply()
    }

    override fun themeMode(): ThemeMode {
        val stored = preferences.getString(KEY_THEME_MODE, null)
        // The theme is matched by enum name, so a missing, unknown or renamed value falls back to
        // SYSTEM.
        return ThemeMode.entries.firstOrNull { it.name == stored } ?: ThemeMode.SYSTEM
    }

    override fun setThemeMode(mode: ThemeMode) {
        preferences.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    override fun isOutlineAboveFolders(): Boolean {
        return preferences.getBoolean(KEY_OUTLINE_ABOVE_FOLDERS, false)
    }

    override fun setOutlineAboveFolders(above: Boolean) {
        preferences.edit().putBoolean(KEY_OUTLINE_ABOVE_FOLDERS, above).apply()
    }

    override fun codeSidePaneWidthDp(): Int? {
        // Zero means no width has been saved. Zero or a negative value reads as null, so the
        // caller picks its own width.
        val stored = preferences.getInt(KEY_CODE_SIDE_PANE_WIDTH, 0)
        return if (stored > 0) stored else null
    }

    override fun setCodeSidePaneWidthDp(widthDp: Int?) {
        // null is saved as the 0 sentinel, which reads back as null.
        preferences.edit().putInt(KEY_CODE_SIDE_PANE_WIDTH, widthDp ?: 0).apply()
    }

    override fun savedCodeTabs(): List<String> {
        // Tabs are kept as one JSON array string.
        val raw = preferences.getString(KEY_SAVED_CODE_TABS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: JSONException) {
            // A malformed stored string gives an empty list instead of an exception.
            emptyList()
        }
    }

    override fun setSavedCodeTabs(tabs: List<String>) {
        // The whole list is overwritten each time, and an empty list is saved as "[]".
        preferences.edit().putString(KEY_SAVED_CODE_TABS, JSONArray(tabs).toString()).apply()
    }

    private companion object {
        /**
         * This file is separate from the one holding the last-seen push values.
         */
        const val PREFERENCES_NAME = "ubgitea_app_settings"
        const val KEY_REACTIVE_AUTH_RETRY = "reactive_auth_retry_enabled"
        const val KEY_FAVORITE_PUSH_NOTIFICATIONS = "favorite_push_notifications_enabled"
        const val KEY_CODE_WORD_WRAP = "code_word_wrap_enabled"
        const val KEY_CODE_FONT_SIZE = "code_font_size_sp"
        const val KEY_HOME_SOURCE = "home_source"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_OUTLINE_ABOVE_FOLDERS = "code_outline_above_folders"
        const val KEY_CODE_SIDE_PANE_WIDTH = "code_side_pane_width_dp"
        const val KEY_SAVED_CODE_TABS = "saved_code_tabs"
    }
}
