/*
 * Maps each ActivityTone to a foreground and container colour pair and uses that pair in two
 * indicators: a 40 dp rounded tile with a tinted icon, and a pill-shaped text badge. Both
 * indicators read the pair through the same private colors function, so one tone looks alike in a
 * tile and in a badge. SUCCESS reads UBGiteaTheme.colors while the other tones read the Material
 * scheme, so both need the theme composable above them. FilterChip only forwards its three
 * arguments to the Material 3 chip.
 */
package com.alletix.ubgitea.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

/** The colour family an item's state is shown in. */
enum class ActivityTone { SUCCESS, DANGER, MERGED, NEUTRAL }

/** Foreground and container colour of [this] tone. */
@Composable
private fun ActivityTone.colors(): Pair<Color, Color> = when (this) {
    // Only SUCCESS uses the app's extended colours, because the Material scheme has no success
    // role.
    ActivityTone.SUCCESS -> UBGiteaTheme.colors.success to UBGiteaTheme.colors.successContainer
    ActivityTone.DANGER -> MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.errorContainer
    ActivityTone.MERGED -> MaterialTheme.colorScheme.tertiary to MaterialTheme.colorScheme.tertiaryContainer
    ActivityTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant to MaterialTheme.colorScheme.surfaceVariant
}

/** A rounded tile holding the [icon] of an item's kind, coloured by [tone]. */
@Composable
fun KindTile(@DrawableRes icon: Int, tone: ActivityTone) {
    // The first value of the pair is the foreground and the second is the container, so swapping
    // these names would invert the tile's colours.
    val (color, container) = tone.colors()
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(container, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The 20 dp icon leaves 10 dp of fill on each side of the 40 dp tile, and the null
        // description gives it no spoken label.
        UBIcon(icon, null, tint = color, size = 20.dp)
    }
}

/** A small pill naming a state, coloured by [tone]. */
@Composable
fun StatusBadge(label: String, tone: ActivityTone) {
    val (color, container) = tone.colors()
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = Modifier
            .background(container, CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** A selectable chip of a filter row. */
@Composable
fun FilterChip(
    label: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The call is fully qualified because this function is also named FilterChip, and an
    // unqualified call with these arguments would resolve to itself and recurse.
    androidx.compose.material3.FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
    )
}
