package com.alletix.ubgitea.ui.components

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.abs

// Content swaps jump straight to the new size instead of animating it.
private val NoResize = SizeTransform(clip = true) { _, _ -> snap() }

/**
 * Defaults to true; the backdrop gets false once it has been pushed fully away.
 */
private val LocalOnScreen = compositionLocalOf { true }

/**
 * Shows [above] on top of an optional [below] screen. When [above] changes, the new content
 * slides in horizontally on the side given by the sign of [direction], or cross-fades when
 * [direction] is 0. While [above] is non-null, [below] is animated away, hidden from
 * accessibility and given an inert back dispatcher.
 */
@Composable
fun <T> PushedOver(
    above: T,
    aboveKey: (T) -> Any,
    direction: () -> Int,
    below: (@Composable () -> Unit)?,
    content: @Composable (T: T) -> Unit,
) {
    val pushed = above != null
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val t = updateTransition(pushed, label = "below")
        val away by t.animateFloat(
            transitionSpec = {
                // A zero direction jumps straight to the end state.
                if (direction() == 0) snap() else tween(300, easing = FastOutSlowInEasing)
            },
            label = "away",
        ) { if (it) 1f else 0f }
        if (below != null) {
            // Stays true until the backdrop is fully pushed away (away reaches 1), so it still
            // counts as on screen during the slide.
            val below1 by remember { derivedStateOf { away < 1f } }
            val outer = LocalOnBackPressedDispatcherOwner.current
            val inert = rememberNoBackOwner()
            // Fades the backdrop in once when it first appears.
            val entering = remember { Animatable(0f) }
            // Runs once when the backdrop enters composition, not on every push or pop.
            LaunchedEffect(Unit) { entering.animateTo(1f, tween(200)) }
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // With away in 0..1, alpha fades as the push advances; e.g. entering 1 and
                        // away 0.5 gives alpha 0.5.
                        alpha = entering.value * minOf(1f, 1f - abs(away))
                        // A full push shifts the backdrop left by 3% of its width, e.g. 32.4 px on
                        // a 1080 px layer.
                        translationX = -size.width * 0.03f * away
                    }
                    // A covered backdrop is hidden from accessibility services.
                    .then(if (pushed) Modifier.clearAndSetSemantics {} else Modifier),
            ) {
                // Back presses reach the backdrop only while nothing is pushed over it.
                CompositionLocalProvider(
                    LocalOnBackPressedDispatcherOwner provides if (!pushed && outer != null) outer else inert,
                    LocalOnScreen provides below1,
                ) {
                    // The backdrop stays composed while covered, so its state survives a push and
                    // pop.
                    below()
                }
            }
        }
        // Content with equal keys is updated in place without a transition; a null value maps to a
        // null key.
        AnimatedContent(
            targetState = above,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = remember(direction) {
                {
                    // With d = 1 the new content enters from the right and the old leaves left;
                    // with -1, the reverse.
                    when (val d = direction()) {
                        0 -> (fadeIn(tween(200)) togetherWith fadeOut(tween(90))).using(NoResize)
                        else -> (
                            slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { it * d } togetherWith
                                slideOutHorizontally(tween(300, easing = FastOutSlowInEasing)) { -it * d }
                            ).using(NoResize)
                    }
                }
            },
            label = "route",
            contentKey = remember(aboveKey) { { it?.let(aboveKey) } },
        ) { target ->
            content(target)
        }
    }
}
