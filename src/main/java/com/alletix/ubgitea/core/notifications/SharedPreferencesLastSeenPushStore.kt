/*
 * Stores each repository's Long value in a private SharedPreferences file under an "owner/name"
 * key. write replaces the whole stored map, and read rebuilds it, skipping any entry it cannot
 * parse.
 */
package com.alletix.ubgitea.core.notifications

import android.content.Context
import android.content.SharedPreferences

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

class SharedPreferencesLastSeenPushStore(context: Context) : LastSeenPushStore {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun read(): Map<RepositoryCoordinates, Long> {
        // An entry is skipped when its key does not parse as coordinates or its value is not a
        // Long.
        return preferences.all.mapNotNull { (key, value) ->
            val coordinates = key.toCoordinatesOrNull() ?: return@mapNotNull null
            val timestamp = value as? Long ?: return@mapNotNull null
            coordinates to timestamp
        }.toMap()
    }

    override fun write(values: Map<RepositoryCoordinates, Long>) {
        // clear() runs first, so repositories missing from values are removed. apply() saves to
        // disk asynchronously.
        val editor = preferences.edit().clear()
        values.forEach { (coordinates, timestamp) ->
            editor.putLong(coordinates.toKey(), timestamp)
        }
        editor.apply()
    }

    private fun RepositoryCoordinates.toKey(): String = "$owner/$name"

    /**
     * The key is split at the first '/': "alice/tool" gives owner "alice" and name "tool", while
     * "/tool", "alice/" and keys with no '/' give null.
     */
    private fun String.toCoordinatesOrNull(): RepositoryCoordinates? {
        val separator = indexOf('/')
        if (separator <= 0 || separator == lastIndex) {
            return null
        }
        return try {
            RepositoryCoordinates.of(
                owner = substring(0, separator),
                name = substring(separator + 1),
            )
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "ubgitea_favorite_push_last_seen"
    }
}
