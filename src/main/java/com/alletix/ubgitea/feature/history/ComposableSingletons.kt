/*
 * Holds the composable lambdas for the history and file-diff screens as fields of two objects.
 * Each lambda is created once and the same instance is handed out on every recomposition, so no
 * new lambda is allocated each time. The history object supplies progress indicators with column
 * receivers, an empty placeholder and a padded patch title for a lazy list item. The diff object
 * supplies a compare tool button and the previous and next file icons.
 */
package com.alletix.ubgitea.feature.history

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.EmptyCup
import com.alletix.ubgitea.ui.components.EstimatedProgressIndicator
import com.alletix.ubgitea.ui.components.SectionTitle
import com.alletix.ubgitea.ui.components.UBIcon

internal object ComposableSingletonsHistoryScreen {
    /**
     * The ColumnScope receiver lets this lambda be passed where column content is expected,
     * although the body never uses the receiver.
     */
    val loadingIndicatorInColumn: @Composable ColumnScope.() -> Unit = @Composable {
        EstimatedProgressIndicator()
    }

    val emptyCupPlaceholder: @Composable () -> Unit = @Composable {
        EmptyCup()
    }

    /**
     * Same content as loadingIndicatorInColumn, but kept as a separate instance for the state
     * shown while a commit's detail loads.
     */
    val commitLoadingIndicator: @Composable ColumnScope.() -> Unit = @Composable {
        EstimatedProgressIndicator()
    }

    /**
     * The LazyItemScope receiver lets this serve as a lazy list item block. The 8 dp top padding
     * sets the title apart from the item above it.
     */
    val patchTitleItem: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(
            text = stringResource(id = R.string.history_patch_title),
            modifier = Modifier.padding(top = 8.dp)
        )
    }

    val patchLoadingIndicator: @Composable ColumnScope.() -> Unit = @Composable {
        EstimatedProgressIndicator()
    }
}

internal object ComposableSingletonsFileDiffScreen {
    /**
     * The click handler comes in as a parameter instead of being captured, so one shared instance
     * works for every caller. The tool is passed as enabled and full width.
     */
    val diffToolOpen: @Composable (onOpen: () -> Unit) -> Unit =
        @Composable { onOpen: () -> Unit ->
            DiffTool(
                icon = R.drawable.ic_ub_compare,
                label = R.string.codeviewer_tool_compare,
                enabled = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = onOpen
            )
        }

    /**
     * The content description is resolved from a string resource during composition, so it follows
     * the current locale.
     */
    val previousFileIcon: @Composable () -> Unit = @Composable {
        UBIcon(
            res = R.drawable.ic_ub_back,
            contentDescription = stringResource(id = R.string.history_diff_previous_file)
        )
    }

    val nextFileIcon: @Composable () -> Unit = @Composable {
        UBIcon(
            res = R.drawable.ic_ub_chevron_right,
            contentDescription = stringResource(id = R.string.history_diff_next_file)
        )
    }
}
