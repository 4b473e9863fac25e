/*
 * Renders one comment per lazy-list slot: invoking it with an index looks up that CommentSummary
 * and draws it with CommentCard, so the index must lie within items.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alletix.ubgitea.domain.workitems.CommentSummary

internal class CommentItemContent(
    private val items: List<CommentSummary>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CommentCard(item)
    }
}
