package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.runtime.Immutable
import com.alletix.ubgitea.feature.codebrowser.content.SearchMatch

/** Search matches grouped by line number, and the match currently selected. */
@Immutable
internal class SearchHighlight(val byLine: Map<Int, List<SearchMatch>>, val current: SearchMatch?) {
    companion object {
        /**
         * This value has no matches on any line and no selected match.
         */
        val None = SearchHighlight(emptyMap(), null)
    }
}
