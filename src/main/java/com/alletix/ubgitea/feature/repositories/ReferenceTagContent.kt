/*
 * Draws the lazy-list item at index i as a ReferenceRow and reports a selected name and kind to
 * onReferenceSelected together with state.repository.
 */
package com.alletix.ubgitea.feature.repositories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ReferenceTagContent(
    private val items: List<Any?>,
    private val state: RepositoryListUiState.ReferencesContent,
    private val onReferenceSelected: (RepositoryRowUiModel, String, ReferenceKind) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val reference = items[i] as ReferenceRowUiModel
        // Row ends are judged against state.tags: with four tags, index 0 is first and index 3 is
        // last.
        ReferenceRow(
            reference = reference,
            isFirst = i == 0,
            isLast = i == state.tags.lastIndex,
            onSelect = { name, kind ->
                onReferenceSelected(state.repository, name, kind)
            },
        )
    }
}
