package com.alletix.ubgitea.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ListSkeleton(
    modifier: Modifier = Modifier,
    rows: Int = 6,
    label: String? = null,
) {
    // 좌→우 shimmer (-1f→2f, 1300ms)
    val sweep = rememberLoop(
        from = -1f,
        to = 2f,
        durationMillis = 1300,
        label = "shimmer",
    )
    val base = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
    val hi = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)

    // Without a label, no content description is set.
    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics { if (label != null) contentDescription = label }
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        ListCard {
            // A zero or negative rows count draws an empty card.
            repeat(rows) { index ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // leading icon placeholder
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .drawShimmer(base, hi, sweep),
                    )
                    // The weight makes this column take the width left beside the 40dp icon.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Widths alternate on index % 2 and index % 3, so the line-length pattern
                        // repeats every 6 rows.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (index % 2 == 0) 0.62f else 0.48f)
                                .height(14.dp)
                                .clip(CircleShape)
                                .drawShimmer(base, hi, sweep),
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (index % 3 == 0) 0.86f else 0.74f)
                                .height(10.dp)
                                .clip(CircleShape)
                                .drawShimmer(base, hi, sweep),
                        )
                    }
                }
            }
        }
    }
}

// Fills with the base color, then draws a highlight band one width wide centred at sweep() * width.
private fun Modifier.drawShimmer(
    base: Color,
    hi: Color,
    sweep: () -> Float,
): Modifier = drawBehind {
    // The base is painted first, so the gradient's transparent ends show it rather than nothing.
    drawRect(color = base)
    val w = size.width
    // The sweep runs from -1 to 2, so the band centre goes from -w to 2w. Its edges are cx ± w/2,
    // so at both ends the band lies wholly outside the shape. For example, with w = 200 and sweep
    // 0.5, cx = 100 and the band spans 0..200.
    val cx = sweep() * w
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, hi, Color.Transparent),
            startX = cx - w / 2f,
            endX = cx + w / 2f,
        ),
    )
}
