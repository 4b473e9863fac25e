package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.activity.ActivityKind
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 활동을 세는 창. '오늘'을 끝으로 한 최근 7일이다. */
const val ACTIVITY_WINDOW_DAYS = 7

/**
 * 저장소별로 활동을 묶어 최근 활동 순으로 최대 [limit]개를 고른다.
 *
 * 각 저장소에는 ref 이름이 있는 가장 최근 활동의 ref 이름과, 창 안의 일별 활동 건수를 함께 담는다.
 *
 * @param today 창의 마지막 날.
 * @param limit 돌려줄 최대 개수.
 */
fun activeRepositoriesOf(
    items: List<ActivityItem>,
    today: LocalDate,
    zone: ZoneId,
    limit: Int = 5,
): List<ActiveRepository> {
    // The window is inclusive: for today = the 10th, start is the 4th, giving days 4 to 10.
    val start = today.minusDays(ACTIVITY_WINDOW_DAYS.toLong() - 1)
    // groupBy yields no empty groups, so maxBy below cannot throw.
    return items.groupBy { it.repository }
        .map { (repository, events) ->
            val latest = events.maxBy { it.createdAtEpochMillis }
            val daily = IntArray(ACTIVITY_WINDOW_DAYS)
            events.forEach { event ->
                val day = localDate(event, zone)
                if (!day.isBefore(start) && !day.isAfter(today)) {
                    // Index 0 is start and 6 is today; events outside the window still count
                    // toward the latest fields.
                    daily[(day.toEpochDay() - start.toEpochDay()).toInt()]++
                }
            }
            ActiveRepository(
                repository = repository,
                latestRefName = events
                    .filter { it.refName != null }
                    .maxByOrNull { it.createdAtEpochMillis }
                    ?.refName,
                latestActor = latest.actorLogin,
                latestAtEpochMillis = latest.createdAtEpochMillis,
                dailyCounts = daily.toList(),
            )
        }
        .sortedByDescending { it.latestAtEpochMillis }
        .take(limit)
}

/** [today]에 일어난 push 건수와 이슈 열기 건수. */
fun todayCountsOf(items: List<ActivityItem>, today: LocalDate, zone: ZoneId): TodayCounts {
    val todays = items.filter { localDate(it, zone) == today }
    return TodayCounts(
        pushes = todays.count { it.kind == ActivityKind.PUSH },
        issuesOpened = todays.count { it.kind == ActivityKind.ISSUE_OPENED },
    )
}

/**
 * Days are taken in the given zone, so one instant may land on different dates in different zones.
 */
private fun localDate(item: ActivityItem, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(item.createdAtEpochMillis).atZone(zone).toLocalDate()
