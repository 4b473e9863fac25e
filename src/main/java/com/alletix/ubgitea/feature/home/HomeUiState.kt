package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.activity.ActivityCategory
import com.alletix.ubgitea.domain.activity.ActivityItem
import com.alletix.ubgitea.domain.organizations.OrganizationSummary
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections

/** 홈 화면 상태. 데이터 소스는 `source`로 명시한다. */
sealed interface HomeUiState {
    data object Idle : HomeUiState
    data object Loading : HomeUiState

    /**
     * This is a plain class rather than a data class, so equality is by reference and every copy
     * is a distinct state.
     */
    class Content(
        /** 로그인한 계정 이름. */
        val accountLogin: String,
        val source: HomeSource,
        organizations: List<OrganizationSummary>,
        val filter: ActivityCategory?,
        /** 지금까지 불러온 타임라인. */
        timeline: List<ActivityItem>,
        /** 다음에 읽을 피드 페이지. null이면 더 읽을 페이지가 없다. */
        val nextPage: Int?,
        val isLoadingMore: Boolean,
        /** "더 보기" 로드가 실패했는지 여부. */
        val loadMoreFailed: Boolean,
        activeRepositories: List<ActiveRepository>,
        /** "내 일감" 요약 카드. */
        val summary: HomeSummary,
        /** `zone` 기준 오늘 날짜 — "오늘" 필터가 이 날짜를 본다. */
        val today: LocalDate,
        val zone: ZoneId,
        /** true면 오늘 항목만 보여 준다. */
        val todayOnly: Boolean = false,
        /** 즐겨찾기 저장소 수와 그 중 읽힌 수. */
        val favoriteCount: Int = 0,
        val favoritesRead: Int = 0,
    ) : HomeUiState {
        /**
         * toList takes a snapshot of the caller's list, so later changes to that list cannot alter
         * this state or its filtered timeline.
         */
        val organizations: List<OrganizationSummary> = Collections.unmodifiableList(organizations.toList())
        val timeline: List<ActivityItem> = Collections.unmodifiableList(timeline.toList())
        val activeRepositories: List<ActiveRepository> = Collections.unmodifiableList(activeRepositories.toList())

        /** 칩+날짜 필터가 적용된 타임라인. */
        val visibleTimeline: List<ActivityItem> = this.timeline.filter { item ->
            (filter == null || item.kind.category == filter) &&
                (!todayOnly ||
                    Instant.ofEpochMilli(item.createdAtEpochMillis)
                        .atZone(zone).toLocalDate() == today)
        }

        /**
         * Only filter, timeline, paging, summary and todayOnly can change. Account, source,
         * organizations, today, zone and favorite counts carry over, so a new day or zone needs a
         * new Content. Going through the constructor recomputes visibleTimeline and re-wraps the
         * lists.
         */
        internal fun copy(
            filter: ActivityCategory? = this.filter,
            timeline: List<ActivityItem> = this.timeline,
            nextPage: Int? = this.nextPage,
            isLoadingMore: Boolean = this.isLoadingMore,
            loadMoreFailed: Boolean = this.loadMoreFailed,
            activeRepositories: List<ActiveRepository> = this.activeRepositories,
            summary: HomeSummary = this.summary,
            todayOnly: Boolean = this.todayOnly,
        ): Content = Content(
            accountLogin, source, organizations, filter, timeline, nextPage,
            isLoadingMore, loadMoreFailed, activeRepositories, summary, today, zone, todayOnly,
            favoriteCount, favoritesRead,
        )
    }

    data class Error(val type: HomeError, val source: HomeSource) : HomeUiState
}
