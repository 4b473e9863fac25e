/*
 * Shows loading visuals: one wrapper keeps its content invisible for LoaderDelayMillis, then fades
 * it in over 180 ms, and one draws a tea cup with the current steam value on a canvas.
 */
package com.alletix.ubgitea.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import kotlinx.coroutines.delay

// Fades its content in after a short wait.
@Composable
fun AfterShortWait(content: @Composable () -> Unit) {
    // Starting at 0 keeps the content laid out but invisible until the effect runs.
    val alpha = remember { Animatable(0f) }
    // The Unit key runs the wait and fade once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        delay(LoaderDelayMillis)
        alpha.animateTo(1f, tween(durationMillis = 180))
    }

    Box(
        modifier = Modifier.graphicsLayer { this.alpha = alpha.value }
    ) {
        content()
    }
}

// Draws a tea cup with rising steam.
@Composable
fun TeaCupLoader(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    color: Color = UBGiteaTheme.colors.brand
) {
    val steam = rememberSteam()
    Canvas(
        modifier.size(size, size * 1.2f)
    ) {
        drawTeaCup(color, steam())
    }
}
