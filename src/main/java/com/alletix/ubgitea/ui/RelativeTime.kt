package com.alletix.ubgitea.ui

/**
 * 시점이 현재로부터 얼마나 지났는지를 나타내는 상대 시간 요약. 문자열 변환은 Composable 레이어에서 한다.
 */
sealed interface RelativeTime {
    data object JustNow : RelativeTime

    /**
     * relativeTimeOf builds Minutes only with 1 to 59, and Days only with 2 to 6.
     */
    data class Minutes(val count: Int) : RelativeTime

    data class Hours(val count: Int) : RelativeTime

    data object Yesterday : RelativeTime

    data class Days(val count: Int) : RelativeTime

    /** 일주일 이상 지났을 때의 포맷된 날짜 라벨. */
    data class OnDate(val text: String) : RelativeTime
}
