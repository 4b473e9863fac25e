/*
 * Forwards an Int size to SettingsViewModel.setCodeFontSizeSp unchanged, with no range check done
 * here.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.settings.SettingsViewModel

private class SettingsSetCodeFontSizeSp(
    private val viewModel: SettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(sizeSp: Int) {
        viewModel.setCodeFontSizeSp(sizeSp)
    }
}
