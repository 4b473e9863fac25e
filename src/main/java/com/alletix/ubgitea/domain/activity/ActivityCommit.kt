package com.alletix.ubgitea.domain.activity

/** A commit bundled inside an [ActivityItem]. */
data class ActivityCommit(
    val shortId: String,
    val message: String,
)
