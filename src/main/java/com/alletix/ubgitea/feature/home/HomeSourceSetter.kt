/*
 * Exposes writing the home source into the settings store as a (String) -> Unit function.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.core.settings.AppSettingsStore

internal class HomeSourceSetter(private val store: AppSettingsStore) :
    (String) -> Unit {
    override fun invoke(value: String) {
        store.setHomeSource(value)
    }
}
