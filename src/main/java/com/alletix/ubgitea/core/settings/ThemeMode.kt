package com.alletix.ubgitea.core.settings

/** Stored user preference for the app color scheme. */
enum class ThemeMode {
    /**
     * Constants are persisted by name. Renaming or removing one resets a stored choice to SYSTEM.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
