package com.alletix.ubgitea.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private val SplashGradient = listOf(Color(0xFF4DB0FF), Color(0xFF2F98F9), Color(0xFF0A6FD8))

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
            withTimeoutOrNull(1500) {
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
