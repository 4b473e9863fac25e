/*
 * Wraps one list row in a full-width surface whose corner radii and leading divider depend on the
 * row's position. Callers stack several of these one after another and pass each row its own
 * isFirst and isLast flags, so the shape and dividers come entirely from those two flags.
 */
package com.alletix.ubgitea.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Rows of one list read as a single card: only the first and last round their outer corners, and
 * dividers go between rows.
 */
@Composable
internal fun ListRowSurface(
    isFirst: Boolean,
    isLast: Boolean,
    horizontalPadding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // A row that is both first and last gets 20 dp on all four corners, the same radius that
    // ListCard uses.
    val top = if (isFirst) 20.dp else 0.dp
    val bottom = if (isLast) 20.dp else 0.dp
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
        shape = RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            // Each row except the first draws the divider along its own top edge, so three rows
            // get two dividers and there is none above the first row or below the last.
            if (!isFirst) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            content()
        }
    }
}
