/*
 * Function object taking a ThemeMode and passing it unchanged to viewModel.setThemeMode on each
 * call, holding no other state.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.core.settings.ThemeMode
import com.alletix.ubgitea.feature.settings.SettingsViewModel

private class SettingsSetThemeMode(private val viewModel: SettingsViewModel) : (ThemeMode) -> Unit {
    override fun invoke(themeMode: ThemeMode) {
        viewModel.setThemeMode(themeMode)
    }
}
