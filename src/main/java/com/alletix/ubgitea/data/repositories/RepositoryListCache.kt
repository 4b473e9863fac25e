package com.alletix.ubgitea.data.repositories

/**
 * Narrow persistence port for the repository list.
 */
public interface RepositoryListCache {
    /**
     * Null means nothing is cached; NoOpRepositoryListCache always returns null.
     */
    public suspend fun read(): CachedRepositoryListDto?

    public suspend fun write(cache: CachedRepositoryListDto)

    public suspend fun clear()
}
