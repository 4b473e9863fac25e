/*
 * Reads the stored home source, giving an empty string when the store returns null.
 */
package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.core.settings.AppSettingsStore

internal class HomeSourceGetter(private val store: AppSettingsStore) :
    () -> String {
    override fun invoke(): String = store.homeSource().orEmpty()
}
