/*
 * Checks, through Robolectric's application context, that settings made on one SettingsViewModel
 * are read back by a second view model built on a new store. It also checks that setting a code
 * font size of 15 after 16 leaves 16 in place.
 */
package com.alletix.ubgitea.feature.settings

import androidx.test.core.app.ApplicationProvider
import com.alletix.ubgitea.core.settings.SharedPreferencesAppSettingsStore
import com.alletix.ubgitea.core.settings.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @Test
    fun choicesAreKeptAcrossViewModelsAndAnUnknownFontSizeIsIgnored() {
        // A factory, so each view model gets its own store object. Only what the shared
        // preferences hold can carry the choices over to the second view model.
        val store = { SharedPreferencesAppSettingsStore(ApplicationProvider.getApplicationContext()) }
        SettingsViewModel(store()).apply {
            setThemeMode(ThemeMode.DARK)
            setCodeWordWrapEnabled(false)
            setCodeFontSizeSp(16)
            setCodeFontSizeSp(15)
            setFavoritePushNotificationsEnabled(false)
            setReactiveAuthRetryEnabled(true)
        }

        assertEquals(
            SettingsUiState(
                reactiveAuthRetryEnabled = true,
                favoritePushNotificationsEnabled = false,
                codeWordWrapEnabled = false,
                codeFontSizeSp = 16,
                themeMode = ThemeMode.DARK,
            ),
            SettingsViewModel(store()).state.value,
        )
    }
}
