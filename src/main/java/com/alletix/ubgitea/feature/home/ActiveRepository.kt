package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

/**
 * 활발한 저장소 한 건.
 * [dailyCounts]는 [ACTIVITY_WINDOW_DAYS] 일자의 활동 건수를 오래된 순으로 담은 목록이다.
 */
data class ActiveRepository(
    val repository: RepositoryCoordinates,
    /** ref 이름이 있는 가장 최근 활동의 ref 이름. 그런 활동이 없으면 null. */
    val latestRefName: String?,
    val latestActor: String,
    val latestAtEpochMillis: Long,
    val dailyCounts: List<Int>,
)
