package com.alletix.ubgitea.ui.components

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

const val TabGlideMillis = 320

const val TabGlideStepMillis = 50

const val ScreenPushMillis = 300

const val StaggerStepMillis = 26L

val LocalOnScreen: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Drawn on a 40-unit grid scaled to the canvas width; steam is the animation phase in [0, 1).
internal fun DrawScope.drawTeaCup(color: Color, steam: Float, steamAlpha: Float=1f) {
    val u = size.width / 40f

    val cup = Path().apply {
        moveTo(3f * u, 18f * u)
        lineTo(29f * u, 18f * u)
        lineTo(29f * u, 24f * u)
        arcTo(Rect(left = 3f * u, top = 11f * u, right = 29f * u, bottom = 37f * u), 0f, 180f, false)
        close()
    }
    drawPath(cup, color)
    // The round-joined stroke over the fill softens the corners and widens the outline by 1.5
    // units per side.
    drawPath(
        cup, color,
        style = Stroke(width = 3f * u, join = StrokeJoin.Round),
    )
    val handle = Path().apply {
        moveTo(30f * u, 21f * u)
        lineTo(32f * u, 21f * u)
        arcTo(Rect(left = 26.5f * u, top = 21f * u, right = 37.5f * u, bottom = 32f * u), -90f, 180f, false)
        lineTo(28f * u, 32f * u)
    }
    drawPath(
        handle, color,
        style = Stroke(width = 4f * u, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    drawLine(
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
        drawPath(
            wisp, color.copy(alpha = color.alpha * fade),
            style = Stroke(width = 3f * u, cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun rememberLoop(
    from: Float,
    to: Float,
    durationMillis: Int,
    easing: Easing = LinearEasing,
    mode: RepeatMode=RepeatMode.Restart,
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
            animation = tween(durationMillis = durationMillis, easing = easing),
            repeatMode = mode,
        ),
        label = label,
    )
    // Returning a reader instead of the value keeps the state read wherever the lambda is invoked.
    return remember(value) { { value.value } }
}

@Composable
internal fun rememberSteam(): () -> Float = rememberLoop(
    from = 0f,
    to = 1f,
    durationMillis = 1_600,
    label = "steam",
)

/**
 * Size changes jump at once and content is clipped to the new bounds.
 */
private val NoResize = SizeTransform(clip = true) { _, _ -> snap() }

private val SplashGradient = listOf(Color(0xFF4DB0FF), Color(0xFF2F98F9), Color(0xFF0A6FD8))

const val SplashLongestWaitMillis = 1_500L

const val LoaderDelayMillis = 450L

@Composable
fun ListSkeleton(
    modifier: Modifier = Modifier,
    rows: Int = 6,
    label: String? = null,
) {
    // 좌→우 shimmer (-1f→2f, 1300ms)
    val sweep = rememberLoop(
        from = -1f,
        to = 2f,
        durationMillis = 1300,
        label = "shimmer",
    )
    val base = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
    val hi = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)

    // Without a label, no content description is set.
    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics { if (label != null) contentDescription = label }
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        ListCard {
            // A zero or negative rows count draws an empty card.
            repeat(rows) { index ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // leading icon placeholder
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .drawShimmer(base, hi, sweep),
                    )
                    // The weight makes this column take the width left beside the 40dp icon.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Widths alternate on index % 2 and index % 3, so the line-length pattern
                        // repeats every 6 rows.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (index % 2 == 0) 0.62f else 0.48f)
                                .height(14.dp)
                                .clip(CircleShape)
                                .drawShimmer(base, hi, sweep),
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (index % 3 == 0) 0.86f else 0.74f)
                                .height(10.dp)
                                .clip(CircleShape)
                                .drawShimmer(base, hi, sweep),
                        )
                    }
                }
            }
        }
    }
}

// Fills with the base color, then draws a highlight band one width wide centred at sweep() * width.
private fun Modifier.drawShimmer(
    base: Color,
    hi: Color,
    sweep: () -> Float,
): Modifier = drawBehind {
    // The base is painted first, so the gradient's transparent ends show it rather than nothing.
    drawRect(color = base)
    val w = size.width
    // The sweep runs from -1 to 2, so the band centre goes from -w to 2w. Its edges are cx ± w/2,
    // so at both ends the band lies wholly outside the shape. For example, with w = 200 and sweep
    // 0.5, cx = 100 and the band spans 0..200.
    val cx = sweep() * w
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, hi, Color.Transparent),
            startX = cx - w / 2f,
            endX = cx + w / 2f,
        ),
    )
}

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
            delay(index * StaggerStepMillis)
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
                val spec = tween<IntOffset>(TabGlideMillis, easing = FastOutSlowInEasing)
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
            val duration = (hops - 1).coerceAtLeast(0) * TabGlideStepMillis + TabGlideMillis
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
    content: @Composable (T) -> Unit,
) {
    val pushed = above != null
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val t = updateTransition(pushed, label = "below")
        val away by t.animateFloat(
            transitionSpec = {
                // A zero direction jumps straight to the end state.
                if (direction() == 0) snap() else tween(ScreenPushMillis, easing = FastOutSlowInEasing)
            },
            label = "away",
        ) { if (it) 1f else 0f }
        if (below != null) {
            // Stays true until the backdrop is fully pushed away (away reaches 1), so it still
            // counts as on screen during the slide.
            val belowOnScreen by remember { derivedStateOf { away < 1f } }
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
                    LocalOnScreen provides belowOnScreen,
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
                            slideInHorizontally(tween(ScreenPushMillis, easing = FastOutSlowInEasing)) { it * d } togetherWith
                                slideOutHorizontally(tween(ScreenPushMillis, easing = FastOutSlowInEasing)) { -it * d }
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

// The backdrop's push-away offset held in [state].
private fun pushedOverOffset(state: State<Float>): Float = state.value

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

// Splash overlay: a steaming teacup scales in, then the overlay fades out and dismisses itself once settled.
@Composable
fun SplashOverlay(
    /**
     * true 가 되면(데이터 로드 완료 / 타임아웃) 사라지기 시작한다.
     * 최소 노출(1.1s)은 항상 보장된다 — 넷이 빨라도 찰나로 깜빡이고 끝나지 않게.
     */
    settled: Boolean
) {
    // 이미 사라진 스플래시는 다시 뜨지 않는다 — 화면이 회전되거나 다크 모드로
    // 전환되어 구성이 다시 만들어져도 그대로 사라진 상태를 유지한다.
    var finished by rememberSaveable { mutableStateOf(false) }
    if (finished) return

    // Read through updated state so the long-running effect below sees the latest settled value,
    // not the one captured at first composition.
    val settledNow by rememberUpdatedState(settled)
    val alpha = remember { Animatable(1f) }
    val cupScale = remember { Animatable(0.85f) }

    // 등장: 컵이 통통 튀어오르듯 자리 잡는다
    LaunchedEffect(Unit) {
        cupScale.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 200f))
    }

    // A separate effect, so the cup scale-in and the dismissal timing run side by side.
    LaunchedEffect(Unit) {
        // 1) 최소 노출 시간을 먼저 채운 뒤
        delay(1100)
        // 2) settled 가 true 인지 확인. 아직 안 왔으면 최대 1.5초만 추가로 기다린다.
        //    — 오래 걸려도 스플래시가 앱 사용을 무기한 막지 않도록.
        if (!settledNow) {
            withTimeoutOrNull(SplashLongestWaitMillis) {
                // Suspends until settled turns true; on timeout this yields null and dismissal
                // goes ahead anyway. Worst case total is 1100 + 1500 + 250 + 280 = 3130 ms.
                snapshotFlow { settledNow }.first { it }
            }
            // 3) 데이터 도착 직후의 리컴포지션 프레임 몇 개가 지나가도록 잠깐 더
            delay(250)
        }
        // 4) 스냅 컷 대신 페이드로 사라진다
        alpha.animateTo(0f, tween(280))
        // The next recomposition returns early above, removing the overlay; the saved flag keeps
        // it gone after recreation.
        finished = true
    }

    val steamProgress = rememberSteam()

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.value }
            .background(Brush.linearGradient(SplashGradient))
            // 화면 아래로 터치가 새지 않게 막는다
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            Modifier
                .size(96.dp, 115.dp)
                .graphicsLayer {
                    // Reading the scale inside the layer block updates it per frame without
                    // recomposing.
                    scaleX = cupScale.value
                    scaleY = cupScale.value
                }
        ) {
            drawTeaCup(Color.White, steamProgress())
        }
    }
}
