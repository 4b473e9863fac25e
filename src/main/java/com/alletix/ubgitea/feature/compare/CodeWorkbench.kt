package com.alletix.ubgitea.feature.compare

import androidx.compose.runtime.Immutable

@Immutable
internal class CodeWorkbench(
    val tabs: List<SavedCodeTab>,
    val pending: PendingCompare?,
    val fetching: Boolean,
    val onToggleTab: (SavedCodeTab) -> Unit,
    val onPin: (ComparedFile, CompareSide) -> Unit,
    val onCompareWith: (ComparedFile) -> Unit,
    val onClearPin: () -> Unit,
    val onUseCommitFile: (String, String, String, CompareSide) -> Unit,
)
