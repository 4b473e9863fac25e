package com.alletix.ubgitea.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Returns a scale provider that springs back from a shrunken value whenever [key] changes.
 */
@Composable
fun rememberPopScale(key: Any?): () -> Float {
    val scale = remember { Animatable(1f) }
    val shown = remember { mutableStateOf(key) }
    LaunchedEffect(key) {
        // On first composition the stored key already matches, so nothing pops until the key later
        // changes.
        if (shown.value == key) return@LaunchedEffect
        shown.value = key
        scale.snapTo(0.55f)
        scale.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 1500f))
    }
    // The lambda is remembered so callers get a stable instance and read the value only when they
    // invoke it.
    return remember(scale) { { scale.value } }
}

/**
 * Staggered reveal: content fades and slides in after a per-index delay.
 */
@Composable
fun StaggeredReveal(index: Int, active: Boolean, content: @Composable () -> Unit) {
    val reveal = remember { Animatable(if (active) 0f else 1f) }
    // Runs once per entry into composition, so later changes to active never replay the reveal.
    LaunchedEffect(Unit) {
        if (reveal.value < 1f) {
            // Index 10 waits 260 ms.
            delay(index * 26L)
            reveal.animateTo(1f, tween(220))
        }
    }
    Box(
        Modifier.graphicsLayer {
            alpha = reveal.value
            translationX = (1f - reveal.value) * 20.dp.toPx()
        }
    ) { content() }
}
