/*
 * Tracks the comparison's phase: none, working on two files, or ready with a finished session.
 */
package com.alletix.ubgitea.feature.compare

import androidx.compose.runtime.Immutable

internal sealed interface CompareUiState {
    @Immutable
    data object None : CompareUiState

    @Immutable
    data class Working(
        val left: ComparedFile,
        val right: ComparedFile,
    ) : CompareUiState

    data class Ready(val session: CompareSession) : CompareUiState
}
