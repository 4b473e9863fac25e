/*
 * Adapts SettingsViewModel.setFavoritePushNotificationsEnabled to a (Boolean) -> Unit that passes
 * the received flag through unchanged.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.settings.SettingsViewModel

private class SettingsSetFavoritePushNotificationsEnabled(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setFavoritePushNotificationsEnabled(enabled)
    }
}
