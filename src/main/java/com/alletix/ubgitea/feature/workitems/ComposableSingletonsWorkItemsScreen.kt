/*
 * Holds fixed composable lambdas for the work items screen's tab labels, list section headers,
 * empty-state messages and paging button labels. Each lambda is created once with the object, so
 * callers get the same instance on every recomposition. Each string is looked up through
 * stringResource only when the lambda runs, so it follows the current configuration. Receiver
 * types decide where each lambda fits: no receiver, LazyItemScope for lazy list items, or RowScope
 * for row-based content slots.
 */
package com.alletix.ubgitea.feature.workitems

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.CenteredMessage
import com.alletix.ubgitea.ui.components.EmptyCup
import com.alletix.ubgitea.ui.components.SectionTitle

// Composable lambdas shared by the work items screen.
internal object ComposableSingletonsWorkItemsScreen {
    val emptyIcon: @Composable () -> Unit = {
        EmptyCup()
    }

    val issuesTabText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.workitems_tab_issues))
    }

    val pullRequestsTabText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.workitems_tab_pull_requests))
    }

    /**
     * Padding of (0, 8, 0, 0) dp maps to start, top, end and bottom, giving 8 dp above the title
     * and nothing elsewhere.
     */
    val issueCommentsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            stringResource(R.string.workitems_comments_title),
            Modifier.padding(0.dp, 8.dp, 0.dp, 0.dp),
        )
    }

    /**
     * The two-argument padding is horizontal then vertical, so the message gets 8 dp above and
     * below and none at the sides.
     */
    val issueNoComments: @Composable LazyItemScope.() -> Unit = {
        CenteredMessage(
            stringResource(R.string.workitems_no_comments),
            Modifier.padding(0.dp, 8.dp),
        )
    }

    val reviewsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            stringResource(R.string.workitems_reviews_title),
            Modifier.padding(0.dp, 8.dp, 0.dp, 0.dp),
        )
    }

    val noReviews: @Composable LazyItemScope.() -> Unit = {
        CenteredMessage(
            stringResource(R.string.workitems_no_reviews),
            Modifier.padding(0.dp, 8.dp),
        )
    }

    /**
     * This has the same content as issueCommentsTitle but is a separate instance, so the pull
     * request list can change it on its own.
     */
    val pullRequestCommentsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            stringResource(R.string.workitems_comments_title),
            Modifier.padding(0.dp, 8.dp, 0.dp, 0.dp),
        )
    }

    val pullRequestNoComments: @Composable LazyItemScope.() -> Unit = {
        CenteredMessage(
            stringResource(R.string.workitems_no_comments),
            Modifier.padding(0.dp, 8.dp),
        )
    }

    val previousPageButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.workitems_previous_page))
    }

    val nextPageButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.workitems_next_page))
    }

    val pageJumpGoButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.workitems_page_jump_go))
    }
}
