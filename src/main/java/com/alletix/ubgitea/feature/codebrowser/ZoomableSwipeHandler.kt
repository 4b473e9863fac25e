/*
 * Starts a new ZoomableSwipeGesture for each gesture, which resets the drag and pinch tracking;
 * the scale, pan offset and box size states carry over between gestures, so zoom persists.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Pointer handler for pinch zoom, pan and horizontal swipe navigation.
 */
internal class ZoomableSwipeHandler(
    private val canNavigate: Boolean,
    private val onNavigate: (Int) -> Unit,
    private val scale: MutableFloatState,
    private val panOffset: MutableState<Offset>,
    private val boxSizePx: MutableState<IntSize>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // detect returns once no pointer is pressed, and awaitEachGesture then waits for all
            // pointers to lift before it loops.
            with(ZoomableSwipeGesture(canNavigate, onNavigate, scale, panOffset, boxSizePx)) { detect() }
        }
    }
}
