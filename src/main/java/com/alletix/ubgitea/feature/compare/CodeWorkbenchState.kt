/*
 * Holds the workbench's whole UI state, which starts empty: no tabs, pin, fetch, comparison or
 * message.
 */
package com.alletix.ubgitea.feature.compare

internal data class CodeWorkbenchState(
    val tabs: List<SavedCodeTab> = emptyList(),
    val pending: PendingCompare? = null,
    val fetching: Boolean = false,
    val compare: CompareUiState = CompareUiState.None,
    val message: WorkbenchMessage? = null,
)
