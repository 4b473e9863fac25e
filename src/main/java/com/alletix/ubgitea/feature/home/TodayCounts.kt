package com.alletix.ubgitea.feature.home

/** "오늘 한 일" — 오늘의 push 수와 연 이슈 수. */
data class TodayCounts(
    val pushes: Int,
    val issuesOpened: Int,
)
