/*
 * Keeps the repository list as a single JSON file in the app's files directory, doing each
 * operation on the IO dispatcher. A missing, unreadable or malformed file reads back as null.
 */
package com.alletix.ubgitea.data.repositories

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 앱 내부 저장소의 JSON 파일로 저장소 목록을 캐시한다.
 */
class FileRepositoryListCache(context: Context) : RepositoryListCache {

    private val gson = Gson()
    private val file = File(context.filesDir, "repository_list_cache.json")

    override suspend fun read(): CachedRepositoryListDto? = withContext(Dispatchers.IO) {
        try {
            if (!file.exists()) return@withContext null
            file.reader().use { gson.fromJson(it, CachedRepositoryListDto::class.java) }
        } catch (e: Exception) {
            // Only parse and IO errors count as a cache miss; anything else is rethrown.
            if (e !is JsonSyntaxException && e !is IOException) throw e
            // 손상된 JSON이나 읽기 실패는 캐시 없음으로 처리한다.
            null
        }
    }

    override suspend fun write(cache: CachedRepositoryListDto) = withContext(Dispatchers.IO) {
        try {
            // The writer truncates the file, so each write replaces the whole cache.
            file.writer().use { gson.toJson(cache, it) }
        } catch (_: IOException) {
            // 캐시 쓰기 실패는 무시한다.
        }
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        runCatching { file.delete() }
        // Returns Unit so the function's result is not the runCatching Result.
        Unit
    }
}
