/*
 * Gives the whole process one shared SharedPreferencesAppSettingsStore, created on first use.
 * Double-checked locking on a volatile field means concurrent callers all get the same instance.
 */
package com.alletix.ubgitea.core.settings

import android.app.Application

object AppSettingsSession {
    @Volatile
    private var storeInstance: AppSettingsStore? = null

    fun store(application: Application): AppSettingsStore {
        storeInstance?.let { return it }
        return synchronized(this) {
            storeInstance ?: SharedPreferencesAppSettingsStore(application).also { storeInstance = it }
        }
    }
}
