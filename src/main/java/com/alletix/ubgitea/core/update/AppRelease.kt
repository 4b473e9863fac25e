package com.alletix.ubgitea.core.update

/** Release publicada num servidor (JSON). */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: String? = null,
)
