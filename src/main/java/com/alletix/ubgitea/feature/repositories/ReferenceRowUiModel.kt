/*
 * Display data for one branch or tag row; commit time is nullable.
 */
package com.alletix.ubgitea.feature.repositories

data class ReferenceRowUiModel(
    val name: String,
    val commitId: String,
    val kind: ReferenceKind,
    val isProtected: Boolean,
    val isSelected: Boolean,
    val commitAtEpochMillis: Long?,
)
