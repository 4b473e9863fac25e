package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.feature.compare.CompareSide
import com.alletix.ubgitea.feature.compare.PendingCompare

/** 워크벤치 기능 묶음 — 저장 토글과 비교. */
internal class WorkbenchTools(
    val isSaved: Boolean,
    val pending: PendingCompare?,
    val onToggleSave: () -> Unit,
    val onPin: (CompareSide) -> Unit,
    val onCompare: () -> Unit,
    val onClearPin: () -> Unit,
)
