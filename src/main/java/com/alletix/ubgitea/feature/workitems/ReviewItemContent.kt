/*
 * Renders one review per lazy-list slot: invoking it with an index looks up that ReviewSummary and
 * draws it with ReviewCard, so the index must lie within items.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alletix.ubgitea.domain.workitems.ReviewSummary

internal class ReviewItemContent(
    private val items: List<ReviewSummary>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ReviewCard(item)
    }
}
