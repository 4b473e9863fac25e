/*
 * Formats epoch-millisecond timestamps and calendar dates for display with fixed Korean-locale
 * patterns, and sorts elapsed time into RelativeTime cases. relativeTimeOf compares the two
 * instants both in minutes and in calendar days of one zone. formatRelative passes the system zone
 * and, by default, the current clock to relativeTimeOf, then maps each case to a string resource,
 * so it must run inside composition.
 */
package com.alletix.ubgitea.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alletix.ubgitea.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 전체 타임스탬프 표시 (예: "2024-05-10 14:02 (KST)"). */
fun formatInstant(epochMillis: Long): String =
    ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
        .format(InstantFormatter)

/** 캘린더 헤드라인 (예: "5월 2일 금요일"). */
fun formatHeadlineDate(date: LocalDate): String = date.format(HeadlineDateFormatter)

/**
 * 상대 시간 계산. 1시간 이후부터는 주어진 타임존 기준 캘린더 날짜 차이를 사용하고,
 * 7일 이상 지난 경우 날짜 문자열을 돌려준다.
 */
fun relativeTimeOf(
    epochMillis: Long,
    nowEpochMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): RelativeTime {
    // Integer division truncates, so 119,999 ms gives 1 minute, and any future epochMillis gives
    // zero or less and lands in JustNow.
    val totalMinutes = (nowEpochMillis - epochMillis) / 60_000
    val eventDay = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    val nowDay = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
    // Counts calendar days, not 24-hour spans: an event at 23:30 seen at 01:30 is 120 minutes old
    // with daysAgo 1, so it reads as Yesterday.
    val daysAgo = nowDay.toEpochDay() - eventDay.toEpochDay()

    return when {
        totalMinutes < 1 -> RelativeTime.JustNow
        totalMinutes < 60 -> RelativeTime.Minutes(totalMinutes.toInt())
        // Only reached at 60 minutes or more on the same calendar day; 150 minutes gives Hours(2).
        daysAgo <= 0 -> RelativeTime.Hours((totalMinutes / 60).toInt())
        daysAgo == 1L -> RelativeTime.Yesterday
        // daysAgo 6 gives Days(6), while 7 or more falls through to the formatted event date.
        daysAgo < 7 -> RelativeTime.Days(daysAgo.toInt())
        else -> RelativeTime.OnDate(eventDay.format(DateOnlyFormatter))
    }
}

/**
 * [relativeTimeOf] 결과를 문자열 리소스로 변환한다. [RelativeTime.OnDate]는 이미 포맷된 날짜를 그대로 쓴다.
 */
@Composable
fun formatRelative(epochMillis: Long, nowEpochMillis: Long = System.currentTimeMillis()): String =
    when (val time = relativeTimeOf(epochMillis, nowEpochMillis)) {
        // Counts are passed as format arguments to the plural-free string resources.
        RelativeTime.JustNow -> stringResource(R.string.time_just_now)
        is RelativeTime.Minutes -> stringResource(R.string.time_minutes_ago, time.count)
        is RelativeTime.Hours -> stringResource(R.string.time_hours_ago, time.count)
        RelativeTime.Yesterday -> stringResource(R.string.time_yesterday)
        is RelativeTime.Days -> stringResource(R.string.time_days_ago, time.count)
        is RelativeTime.OnDate -> time.text
    }

/**
 * Locale.KOREAN fixes the zone name from zzz and the weekday from EEEE in the headline pattern,
 * whatever the device locale.
 */
private val InstantFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm (zzz)", Locale.KOREAN)
private val DateOnlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.KOREAN)
private val HeadlineDateFormatter = DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREAN)
