/*
 * Models each phase of the work search screen as a sealed hierarchy in which every state carries
 * the query it belongs to. Because of this, the view model can read the current query from
 * whatever state is published and re-run it.
 */
package com.alletix.ubgitea.feature.work

import com.alletix.ubgitea.domain.workitems.WorkItemHit
import com.alletix.ubgitea.domain.workitems.WorkSearchQuery
import java.util.Collections

sealed interface WorkUiState {
    val query: WorkSearchQuery

    /** Fetch를 실행하지 않은 초기 상태입니다. */
    data class Idle(override val query: WorkSearchQuery = WorkSearchQuery()) : WorkUiState

    data class Loading(override val query: WorkSearchQuery) : WorkUiState

    /**
     * Content is a plain class, so equality is identity and every new Content is emitted by a
     * StateFlow even when its values repeat; totalCount may be null.
     */
    class Content(
        override val query: WorkSearchQuery,
        items: List<WorkItemHit>,
        val page: Int,
        val hasNextPage: Boolean,
        val totalCount: Int?,
    ) : WorkUiState {
        // 호출자 목록이 바뀌어도 상태가 변하지 않도록 읽기 전용 복사본을 보관합니다.
        val items: List<WorkItemHit> = Collections.unmodifiableList(items.toList())
    }

    data class Empty(override val query: WorkSearchQuery) : WorkUiState

    /**
     * Keeps the failed query so the search can be retried without rebuilding it.
     */
    data class Error(override val query: WorkSearchQuery, val type: WorkError) : WorkUiState
}
