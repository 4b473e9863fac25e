package com.alletix.ubgitea.feature.home

import com.alletix.ubgitea.domain.workitems.WorkScope
import com.alletix.ubgitea.domain.workitems.WorkTypeFilter

/** 홈에서 열리는 목적지. */
sealed interface HomeDestination {
    /** 할일 목록 전체보기. */
    data class Work(val scope: WorkScope, val type: WorkTypeFilter = WorkTypeFilter.ALL) : HomeDestination

    /** PR/이슈 상세. */
    data class WorkItem(
        val owner: String,
        val name: String,
        val number: Long,
        val isPullRequest: Boolean,
    ) : HomeDestination

    /** 브랜치/태그 트리. */
    data class Branch(val owner: String, val name: String, val ref: String, val isTag: Boolean) : HomeDestination

    /** 저장소 목록. */
    data object Repositories : HomeDestination
}
