package com.alletix.ubgitea.core.update

/** Fonte da última release disponível. */
interface AppReleaseSource {
    /**
     * Nullable: callers must handle having no release.
     */
    suspend fun latest(): AppRelease?
}
