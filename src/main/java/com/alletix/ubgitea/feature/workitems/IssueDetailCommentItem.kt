/*
 * Draws one lazy-list entry as a comment card, finding the entry by its index in a shared untyped
 * list.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alletix.ubgitea.domain.workitems.CommentSummary

class IssueDetailCommentItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry shown through this class must be a CommentSummary, or the cast throws.
        val comment = items[index] as CommentSummary
        CommentCard(comment)
    }
}
