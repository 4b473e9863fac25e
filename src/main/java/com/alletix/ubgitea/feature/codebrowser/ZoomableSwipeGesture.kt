package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/**
 * Tracks one gesture: two-finger pinch and pan, one-finger pan while zoomed, or a one-finger
 * horizontal swipe.
 */
internal class ZoomableSwipeGesture(
    private val canNavigate: Boolean,
    private val onNavigate: (Int) -> Unit,
    scaleState: MutableFloatState,
    panOffsetState: MutableState<Offset>,
    boxSizePxState: MutableState<IntSize>,
) {
    private var scale by scaleState
    private var panOffset by panOffsetState
    private val boxSizePx by boxSizePxState

    suspend fun AwaitPointerEventScope.detect() {
        var drag = 0f
        // After two fingers touch, this gesture no longer accumulates swipe drag.
        var sawZoom = false
        while (true) {
            val event = awaitPointerEvent()
            val count = event.changes.count { it.pressed }
            if (count >= 2) {
                sawZoom = true
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                // Scale is kept between 1 and 5; e.g. scale 4 times a 1.5 zoom step gives 5, not
                // 6.
                scale = (scale * zoom).coerceIn(1f, 5f)
                panOffset = clampedToBox(panOffset + pan, scale, boxSizePx)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            } else if (count == 1 && scale > 1f) {
                // Zoomed-in single-finger pan, clamped to the box.
                val change = event.changes.first()
                panOffset = clampedToBox(panOffset + change.positionChange(), scale, boxSizePx)
                change.consume()
            } else if (count == 1 && !sawZoom && canNavigate) {
                val change = event.changes.first()
                drag += change.positionChange().x
                change.consume()
            }
            // Ends once every pointer is up, so navigation happens on release.
            if (event.changes.none { it.pressed }) break
        }
        // At scale 1 a horizontal drag past the threshold navigates; while zoomed
        // in or after a pinch it never does.
        if (!sawZoom && scale <= 1f && canNavigate) {
            // A leftward drag of 120 px or more goes forward (+1); a rightward one goes back (-1).
            if (drag <= -120f) onNavigate(1)
            else if (drag >= 120f) onNavigate(-1)
        }
    }
}

/**
 * [offset] limited so content scaled by [scale] about the centre of a box of [box] size still
 * covers the box: at most half the grown width (height) either way, nothing at scale 1.
 */
private fun clampedToBox(offset: Offset, scale: Float, box: IntSize): Offset {
    val maxX = box.width * (scale - 1f) / 2f
    val maxY = box.height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
