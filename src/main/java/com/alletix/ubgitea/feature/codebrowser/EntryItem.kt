/*
 * Renders a lazy-list item as an EntryRow for the tree entry at that index, marking the first and
 * last entries.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alletix.ubgitea.domain.model.TreeEntry

class EntryItem(
    private val items: List<*>,
    private val state: CodeBrowserUiState,
    private val onEntrySelected: (TreeEntry) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as TreeEntry
        val state = state as CodeBrowserUiState.Directory
        // Last is judged against state.entries, not items, so the two lists must match in length.
        EntryRow(
            entry = entry,
            isFirstEntry = index == 0,
            isLastEntry = index == state.entries.lastIndex,
            onEntrySelected = onEntrySelected
        )
    }
}
