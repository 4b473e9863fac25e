package com.alletix.ubgitea.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

@Composable
fun EmptyCup(modifier: Modifier = Modifier) {
    // Reverse mode swings the bob evenly between -1 and 1 without a restart jump.
    val bob = rememberLoop(-1f, 1f, durationMillis = 1800, easing = FastOutSlowInEasing, mode = RepeatMode.Reverse, label = "bob")
    val steam = rememberSteam()
    val color = UBGiteaTheme.colors.brand.copy(alpha = 0.55f)
    Canvas(
        modifier
            .padding(bottom = 20.dp)
            .size(56.dp, 67.dp)
            .graphicsLayer {
                // Reading bob() inside graphicsLayer updates only the layer each frame.
                // Recomposition is not needed. With bob in -1..1, the cup moves ±3dp and tilts ±2
                // degrees.
                translationY = bob() * 3.dp.toPx()
                rotationZ = bob() * 2f
            },
    ) { drawTeaCup(color, steam()) }
}

// M3 PullToRefreshBox with a tea-cup indicator that steams while the user pulls.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeaPullToRefreshBox(
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The box and the indicator share this one state, so the indicator follows this box's pull.
    val state = rememberPullToRefreshState()
    // isRefreshing stays false: the cup shows only while the user pulls, not during the refresh itself.
    PullToRefreshBox(
        isRefreshing = false,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = { TeaPullIndicator(state, Modifier.align(Alignment.TopCenter)) },
        content = content,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeaPullIndicator(state: PullToRefreshState, modifier: Modifier = Modifier) {
    // Compose nothing while there is no pull; derivedStateOf recomposes only when this flips,
    // the layer below reads the live fraction itself.
    val show by remember(state) { derivedStateOf { state.distanceFraction > 0f } }
    // Returning here skips rememberSteam while there is no pull, so steam is set up only while the
    // chip shows.
    if (!show) return
    val steam = rememberSteam()
    val brand = UBGiteaTheme.colors.brand
    // Drawn-only layer transform: slides the chip down with the pull, fades it in and grows it
    // from 0.7 to full size.
    Box(
        modifier
            .graphicsLayer {
                val t = state.distanceFraction.coerceIn(0f, 1.3f) // allows a little overshoot past a full pull
                // At t = 0 this gives -52dp, at t = 1 it gives +24dp, and at t = 1.3 it gives
                // about +46.8dp.
                translationY = 76.dp.toPx() * t - 52.dp.toPx() // starts 52dp above its slot at rest
                alpha = t.coerceAtMost(1f)                     // fade in with the pull
                // At t = 0.5 the scale is 0.85. Past a full pull it stays at 1, while the slide
                // keeps going.
                val s = 0.7f + 0.3f * t.coerceAtMost(1f)       // scale 0.7 -> 1
                scaleX = s
                scaleY = s
            }
            .shadow(4.dp, CircleShape)
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .size(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Steam fades in over the second half of the pull.
        Canvas(Modifier.size(25.dp, 30.dp)) { drawTeaCup(brand, steam(), ((state.distanceFraction - 0.5f) * 2f).coerceIn(0f, 1f)) }
    }
}
