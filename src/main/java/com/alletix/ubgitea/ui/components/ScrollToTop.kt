/*
 * Overlays a circular button on a LazyColumn that takes the list back to its first item. The list
 * and the button share one LazyListState. The list scrolls it, and the button reads
 * firstVisibleItemIndex to decide whether to show itself, then drives the state back to index 0
 * when clicked. Showing and hiding fade and scale over 160 ms, and the button leaves composition
 * once it is fully faded out.
 */
package com.alletix.ubgitea.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.R
import kotlinx.coroutines.launch

/**
 * The button counts as visible once the first visible item index is 8 or more.
 */
private const val ScrollTopAfterRows = 8
/**
 * Index the click snaps to before animating: from index 50 it jumps to 12, then animates 12 rows
 * up to 0.
 */
private const val ScrollTopGlideRows = 12

@Composable
fun ScrollTopLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    // The caller's modifier sizes the Box, the list fills it, and the Box lets the button sit over
    // the list.
    Box(modifier = modifier) {
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
            content = content,
        )
        // Declared after the list so it is drawn on top of it.
        ScrollToTopButton(
            state = state,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
        )
    }
}

@Composable
private fun ScrollToTopButton(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll change,
    // and keying on state rebuilds it for a new state.
    val visible by remember(state) { derivedStateOf { state.firstVisibleItemIndex >= ScrollTopAfterRows } }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(160),
        label = "top",
    )
    // Nothing is composed while fully transparent. During fade-out alpha stays above zero, so the
    // button remains composed but is disabled through enabled = visible.
    if (alpha == 0f) return
    val scope = rememberCoroutineScope()

    Surface(
        onClick = {
            scope.launch {
                // Far down the list, jump near the top first so the animated part stays short.
                if (state.firstVisibleItemIndex > ScrollTopGlideRows) {
                    // At index 12 or below this jump is skipped and only the animation runs.
                    state.scrollToItem(ScrollTopGlideRows)
                }
                state.animateScrollToItem(0)
            }
        },
        modifier = modifier
            .size(40.dp)
            .graphicsLayer {
                // The scale goes from 0.8 at alpha 0 to 1.0 at alpha 1, so at alpha 0.5 it is 0.9.
                this.alpha = alpha
                scaleX = 0.8f + 0.2f * alpha
                scaleY = 0.8f + 0.2f * alpha
            },
        enabled = visible,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // 10 dp of padding inside the 40 dp surface leaves a 20 dp icon.
        Icon(
            imageVector = Icons.Default.VerticalAlignTop,
            contentDescription = stringResource(R.string.shell_scroll_to_top),
            modifier = Modifier.padding(10.dp),
        )
    }
}
