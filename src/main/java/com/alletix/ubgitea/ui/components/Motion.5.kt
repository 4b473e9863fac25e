package com.alletix.ubgitea.ui.components

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs

// Whether the surrounding content is currently the one on screen.
private val LocalOnScreen = compositionLocalOf { true }

// Switches content without animating its size.
val NoResize = SizeTransform(clip = true) { _, _ -> snap() }

/** Slides between tabs in the direction given by their indices. */
@Composable
fun <S> TabGlide(
    state: S,
    tabIndex: (S) -> Int,
    modifier: Modifier = Modifier,
    content: @Composable (S) -> Unit,
) {
    AnimatedContent(
        targetState = state,
        modifier = modifier,
        transitionSpec = remember(tabIndex) {
            {
                // Clamping keeps the slide to one width however far apart the tabs are. Going from
                // tab 0 to 3 gives 1, so the new tab enters from the right. Equal indices give 0,
                // so nothing moves.
                val direction = (tabIndex(targetState) - tabIndex(initialState)).coerceIn(-1, 1)
                val spec = tween<IntOffset>(320, easing = FastOutSlowInEasing)
                (slideInHorizontally(spec) { fullWidth -> fullWidth * direction } togetherWith
                    slideOutHorizontally(spec) { fullWidth -> -fullWidth * direction }) using NoResize
            }
        },
        label = "tab",
        contentKey = tabIndex,
    ) { tab ->
        content(tab)
    }
}

/**
 * Pager counterpart of [TabGlide]: the pager is not scrolled by the user but follows
 * [current] with an animated scroll.
 *
 * Every page stays composed. Only the page showing [current] gets the outer
 * [OnBackPressedDispatcherOwner]; the other pages get one whose dispatcher nobody
 * listens to.
 */
@Composable
fun <T> TabPager(
    tabs: List<T>,
    current: T,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    val pagerState = rememberPagerState(initialPage = tabs.indexOf(current)) { tabs.size }
    LaunchedEffect(current) {
        val target = tabs.indexOf(current)
        val hops = abs(target - pagerState.currentPage)
        // A scroll can still be running toward another page even when the target equals
        // currentPage, so it is re-aimed to settle here. A new current restarts this effect, which
        // cancels the running scroll.
        if (hops > 0 || pagerState.isScrollInProgress) {
            // Each page beyond the first adds 50 ms to the scroll.
            val duration = (hops - 1).coerceAtLeast(0) * 50 + 320
            // One page takes 320 ms; three pages take 420 ms.
            pagerState.animateScrollToPage(
                page = target,
                animationSpec = tween(duration, easing = FastOutSlowInEasing),
            )
        }
    }
    val outer = LocalOnBackPressedDispatcherOwner.current
    val idle = rememberNoBackOwner()
    val destination = rememberUpdatedState(current)
    val onScreen = LocalOnScreen.current
    // Every other page stays composed, so pages keep their state off screen. Pages are keyed by
    // index.
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxSize(),
        beyondViewportPageCount = tabs.size - 1,
        userScrollEnabled = false,
        key = { it },
    ) { page ->
        val pageOwner = if (tabs[page] == destination.value && outer != null) outer else idle
        // True while the page is at least partly visible.
        val visible by remember(page) {
            derivedStateOf {
                // Position 1.5 (page 1 half-scrolled) puts pages 1 and 2 at 0.5, so both count as
                // visible, while page 0 at 1.5 does not. A page exactly one away at rest gives 1,
                // which is not visible.
                abs(pagerState.currentPage + pagerState.currentPageOffsetFraction - page) < 1f
            }
        }
        // Inside a nested pager, a page is on screen only if the enclosing one is too.
        CompositionLocalProvider(
            LocalOnBackPressedDispatcherOwner provides pageOwner,
            LocalOnScreen provides (onScreen && visible),
        ) {
            content(tabs[page])
        }
    }
}

@Composable
private fun rememberNoBackOwner(): OnBackPressedDispatcherOwner {
    // A back dispatcher nobody listens to, tied to the surrounding lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    return remember(lifecycleOwner) {
        object : OnBackPressedDispatcherOwner {
            override val onBackPressedDispatcher = OnBackPressedDispatcher()
            override val lifecycle: Lifecycle get() = lifecycleOwner.lifecycle
        }
    }
}
