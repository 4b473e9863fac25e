package com.alletix.ubgitea.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.delay

// Returns the value taken at first composition until a short delay has passed,
// then the live value.
@Composable
fun <T> heldWhilePushedIn(value: T): T {
    // Captured once; later recompositions keep the first value here.
    val held = remember { value }
    var pushedIn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the delay runs once per entry into composition; later changes to value
        // do not restart it.
        delay(260L)
        pushedIn = true
    }
    return if (pushedIn) value else held
}

// Moves the layer left by its own width scaled by the offset, fading with the animatable.
private fun GraphicsLayerScope.pushedOverLayer(animatable: Animatable<Float, AnimationVector1D>, state: State<Float>) {
    // Negative shifts left: width 400 with offset 0.5 gives -200.
    translationX = -size.width * pushedOverOffset(state)
    alpha = animatable.value
}

// Shows the content only while there is a route to show.
@Composable
private fun <T : Any> AnimatedContentScope.pushedOverContent(
    route: T?,
    content: @Composable (T) -> Unit,
) {
    if (route != null) content(route)
}
