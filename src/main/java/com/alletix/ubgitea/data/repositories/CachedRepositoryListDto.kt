package com.alletix.ubgitea.data.repositories

/**
 * 파일 캐시에 저장되는 저장소 목록의 직렬화 형태.
 */
data class CachedRepositoryListDto(
    val accountName: String,
    val cachedAtEpochMillis: Long,
    val repositories: List<CachedRepositoryEntryDto>
)
