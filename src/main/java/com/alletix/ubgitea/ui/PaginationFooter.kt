/*
 * Draws one row of previous and next buttons with a page label between them. The caller owns all
 * paging state and passes in labels, enabled flags and click callbacks, so the composable keeps no
 * state of its own.
 */
package com.alletix.ubgitea.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both buttons use this height so they stay the same size on either side of the label.
 */
val PaginationButtonHeight = 40.dp

@Composable
fun SimplePaginationFooter(
    previousLabel: String,
    pageLabel: String,
    nextLabel: String,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pins the buttons to the row edges and places the label in the space between
    // them.
    Row(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With hasPrevious false the button is disabled and a tap does not call onPrevious.
        OutlinedButton(
            onClick = onPrevious,
            modifier = Modifier.height(PaginationButtonHeight),
            enabled = hasPrevious,
        ) { Text(previousLabel) }
        // The page label is plain text and not clickable.
        Text(pageLabel)
        OutlinedButton(
            onClick = onNext,
            modifier = Modifier.height(PaginationButtonHeight),
            enabled = hasNext,
        ) { Text(nextLabel) }
    }
}
