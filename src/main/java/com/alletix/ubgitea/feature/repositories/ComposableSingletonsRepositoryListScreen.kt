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

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsRepositoryListScreen {
    /**
     * Each lambda captures no state and is held in an object val, so it is built once and shared
     * by every caller.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        EmptyCup()
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_organization_all))
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_tab_all))
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        Text(stringResource(R.string.repositories_tab_favorites))
    }

    /**
     * The RowScope receiver means this can only go into a row-scoped slot, such as button content.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.repositories_retry),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        UBIcon(
            res = R.drawable.ic_ub_pull_request,
            contentDescription = stringResource(R.string.repositories_work_items),
        )
    }

    /**
     * LazyItemScope receivers let these be passed directly as lazy-list item content.
     */
    internal val `lambda-7`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(stringResource(R.string.repositories_branches_title))
    }

    internal val `lambda-8`: @Composable LazyItemScope.() -> Unit = {
        EmptyReferenceMessage(stringResource(R.string.repositories_branches_empty))
    }

    /**
     * Only the tags title gets 8dp top padding, which sets it apart from the items before it.
     */
    internal val `lambda-9`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            text = stringResource(R.string.repositories_tags_title),
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    internal val `lambda-10`: @Composable LazyItemScope.() -> Unit = {
        EmptyReferenceMessage(stringResource(R.string.repositories_tags_empty))
    }
}
