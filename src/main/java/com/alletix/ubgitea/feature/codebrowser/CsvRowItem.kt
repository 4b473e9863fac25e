/*
 * Renders the lazy-list item at an index as a CsvRow, with index 0 as the header row, and passes
 * the same horizontal scroll state and offset to every row it renders.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

class CsvRowItem(
    private val items: List<*>,
    private val columnCount: Int,
    private val horizontalScrollableState: ScrollableState,
    private val horizontalOffsetPx: MutableFloatState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the List type is checked here; the cells are taken as strings unchecked.
        val row = items[index] as List<String>
        CsvRow(
            row = row,
            columnCount = columnCount,
            isHeader = index == 0,
            horizontalScrollableState = horizontalScrollableState,
            horizontalOffsetPx = horizontalOffsetPx
        )
    }
}
