package com.alletix.ubgitea.core.update

import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Cliente HTTP partilhado para as verificações de atualização. */
val updateClient: OkHttpClient by lazy {
    // 10-second connect and read timeouts bound how long a check can block.
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}

/**
 * Parse puro (sem Android) do JSON de release
 * `{ "versionCode": n, "versionName": "x.y.z", "notes": "..." }`. null se JSON inválido ou
 * incompleto -- robusto a qualquer corpo que o servidor devolva.
 */
fun parseAppRelease(json: String): AppRelease? =
    try {
        val o = JsonParser.parseString(json).asJsonObject
        // A quoted value such as "12" is not a number and gives null.
        val code = o.get("versionCode")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
        val name = o.get("versionName")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        // Blank notes become null.
        val notes = o.get("notes")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }
        // versionCode 0 or a blank versionName yields null.
        if (code == null || code <= 0 || name.isNullOrEmpty()) null else AppRelease(code, name, notes)
    } catch (_: RuntimeException) {
        null
    }
