/*
 * One search result, an issue or a pull request as flagged by isPullRequest, carrying its own
 * repository because a WorkSearchQuery names none.
 */
package com.alletix.ubgitea.domain.workitems

import com.alletix.ubgitea.domain.model.RepositoryCoordinates

data class WorkItemHit(
    val repository: RepositoryCoordinates,
    val number: Long,
    val title: String,
    val isPullRequest: Boolean,
    val isOpen: Boolean,
    val isMerged: Boolean,
    val author: WorkItemAuthor,
    val updatedAtEpochMillis: Long,
    val commentCount: Int,
)
