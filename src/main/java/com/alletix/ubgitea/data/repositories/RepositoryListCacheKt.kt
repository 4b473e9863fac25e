/*
 * Maps repository summaries to flat cache entries and back. The open pull request count is not
 * part of a cache entry, and the default branch is stored as its plain string.
 */
@file:JvmName("RepositoryListCacheKt")

package com.alletix.ubgitea.data.repositories

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.model.RepositorySummary

fun RepositorySummary.toCacheDto(): CachedRepositoryEntryDto =
    CachedRepositoryEntryDto(
        owner = coordinates.owner,
        name = coordinates.name,
        description = description,
        defaultBranch = defaultBranch?.value,
        isPrivate = isPrivate,
        isFork = isFork,
        updatedAtEpochMillis = updatedAtEpochMillis,
        language = language,
        starsCount = starsCount,
    )

/**
 * runCatching turns any exception raised while rebuilding the coordinates or branch ref from
 * cached values into null instead of throwing it.
 */
fun CachedRepositoryEntryDto.toDomainOrNull(): RepositorySummary? = runCatching {
    RepositorySummary(
        coordinates = RepositoryCoordinates.of(owner, name),
        description = description,
        defaultBranch = defaultBranch?.let(RepositoryRef::of),
        isPrivate = isPrivate,
        isFork = isFork,
        updatedAtEpochMillis = updatedAtEpochMillis,
        language = language,
        starsCount = starsCount,
    )
}.getOrNull()
