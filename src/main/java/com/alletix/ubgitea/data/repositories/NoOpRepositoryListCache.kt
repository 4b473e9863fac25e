/*
 * RepositoryListCache that keeps nothing: read always returns null, and write and clear return at
 * once.
 */
package com.alletix.ubgitea.data.repositories

object NoOpRepositoryListCache : RepositoryListCache {
    override suspend fun read(): CachedRepositoryListDto? = null

    override suspend fun write(cache: CachedRepositoryListDto) {
        return
    }

    override suspend fun clear() {
        return
    }
}
