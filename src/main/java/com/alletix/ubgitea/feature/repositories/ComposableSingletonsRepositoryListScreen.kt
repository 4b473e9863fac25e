/*
 * Holds each fixed piece of repository-list UI content as a composable lambda stored once in a
 * singleton object, so every caller passes the same lambda instance instead of allocating a new
 * one on each recomposition. The lambdas capture no state. Their strings are resolved through
 * stringResource each time a lambda runs, so they follow the current configuration. Each receiver
 * type matches the slot it fills: no receiver for plain content, RowScope for button rows and
 * LazyItemScope for lazy list items.
 */
package com.alletix.ubgitea.feature.repositories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.EmptyCup
import com.alletix.ubgitea.ui.components.SectionTitle
import com.alletix.ubgitea.ui.components.UBIcon

internal object ComposableSingletonsRepositoryListScreen {
    internal val emptyCupIcon: @Composable () -> Unit = {
        EmptyCup()
    }

    internal val allOrganizationsLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_organization_all))
    }

    internal val allTabLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_tab_all))
    }

    internal val favoritesTabLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_tab_favorites))
    }

    /**
     * The RowScope receiver matches a Button's content slot, and labelSmall keeps the retry text
     * compact.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.repositories_retry),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val workItemsIcon: @Composable () -> Unit = {
        UBIcon(
            res = R.drawable.ic_ub_pull_request,
            contentDescription = stringResource(R.string.repositories_work_items),
        )
    }

    internal val branchesTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.repositories_branches_title))
    }

    internal val branchesEmptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyReferenceMessage(stringResource(R.string.repositories_branches_empty))
    }

    /**
     * Unlike the branches title, this header adds 8 dp of top padding to set it apart from the
     * list items above it.
     */
    internal val tagsTitleItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            text = stringResource(R.string.repositories_tags_title),
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    internal val tagsEmptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyReferenceMessage(stringResource(R.string.repositories_tags_empty))
    }
}
