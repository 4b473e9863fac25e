package com.alletix.ubgitea.ui.components

import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.sin

const val TabGlideMillis = 320

const val TabGlideStepMillis = 50

const val ScreenPushMillis = 300

const val StaggerStepMillis = 26L

val LocalOnScreen: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Drawn on a 40-unit grid scaled to the canvas width; steam is the animation phase in [0, 1).
private fun drawTeaCup(scope: DrawScope, color: Color, steam: Float, steamAlpha: Float=1f) {
    val u = scope.size.width / 40f

    val cup = Path().apply {
        moveTo(3f * u, 18f * u)
        lineTo(29f * u, 18f * u)
        lineTo(29f * u, 24f * u)
        arcTo(Rect(left = 3f * u, top = 11f * u, right = 29f * u, bottom = 37f * u), 0f, 180f, false)
        close()
    }
    scope.drawPath(cup, color)
    // The round-joined stroke over the fill softens the corners and widens the outline by 1.5
    // units per side.
    scope.drawPath(
        cup, color,
        style = Stroke(width = 3f * u, join = StrokeJoin.Round),
    )
    val handle = Path().apply {
        moveTo(30f * u, 21f * u)
        lineTo(32f * u, 21f * u)
        arcTo(Rect(left = 26.5f * u, top = 21f * u, right = 37.5f * u, bottom = 32f * u), -90f, 180f, false)
        lineTo(28f * u, 32f * u)
    }
    scope.drawPath(
        handle, color,
        style = Stroke(width = 4f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    scope.drawLine(
        color,
        Offset(5f * u, 44f * u),
        Offset(27f * u, 44f * u),
        strokeWidth = 3.6f * u,
        cap = StrokeCap.Round,
    )
    if (steamAlpha <= 0f) return
    listOf(11f to 0f, 21f to 0.5f).forEach { (x, offset) ->
        val phase = (steam + offset) % 1f
        // Wisps climb at most 5 units, so the start point moves from y 13 up to y 8.
        val rise = phase * 5f
        val wisp = Path().apply {
            moveTo(x * u, (13f - rise) * u)
            cubicTo((x - 3f) * u, (9f - rise) * u, (x + 3f) * u, (7.5f - rise) * u, x * u, (3f - rise) * u)
        }
        // sin(phase * PI) is 0 at both ends of the cycle and peaks at 0.8 * steamAlpha when phase
        // is 0.5, so a wisp is invisible when it wraps back to the bottom.
        val fade = sin(phase * PI).toFloat() * 0.8f * steamAlpha
        scope.drawPath(
            wisp, color.copy(alpha = color.alpha * fade),
            style = Stroke(width = 3f * u, cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun rememberLoop(
    from: Float,
    to: Float,
    millis: Int,
    easing: Easing = LinearEasing,
    repeatMode: RepeatMode=RepeatMode.Restart,
    label: String,
): () -> Float {
    // Off screen the loop stays parked at its start value.
    if (!LocalOnScreen.current) {
        // Keyed on from so a new start value yields a new lambda; no infinite transition is
        // created here, so no frames run.
        return remember(from) { { from } }
    }
    val transition = rememberInfiniteTransition(label = label)
    val value = transition.animateFloat(
        initialValue = from,
        targetValue = to,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = millis, easing = easing),
            repeatMode = repeatMode,
        ),
        label = label,
    )
    // Returning a reader instead of the value keeps the state read wherever the lambda is invoked.
    return remember(value) { { value.value } }
}

@Composable
private fun rememberSteam(): () -> Float = rememberLoop(
    from = 0f,
    to = 1f,
    millis = 1_600,
    label = "steam",
)

/**
 * Size changes jump at once and content is clipped to the new bounds.
 */
private val NoResize = SizeTransform(clip = true) { _, _ -> snap() }

private val SplashGradient = listOf(Color(0xFF4DB0FF), Color(0xFF2F98F9), Color(0xFF0A6FD8))

const val SplashLongestWaitMillis = 1_500L

const val LoaderDelayMillis = 450L
