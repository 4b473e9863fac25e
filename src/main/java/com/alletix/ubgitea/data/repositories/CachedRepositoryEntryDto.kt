package com.alletix.ubgitea.data.repositories

/**
 * 파일 캐시에 저장되는 저장소 항목.
 */
data class CachedRepositoryEntryDto(
    val owner: String,
    val name: String,
    val description: String?,
    val defaultBranch: String?,
    val isPrivate: Boolean,
    val isFork: Boolean,
    val updatedAtEpochMillis: Long,
    val language: String?,
    val starsCount: Int
)
