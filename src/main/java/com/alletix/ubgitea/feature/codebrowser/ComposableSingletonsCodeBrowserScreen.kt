/*
 * Keeps one composable lambda, built once in this object, that shows the localized empty-CSV
 * message inside a column.
 */
package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alletix.ubgitea.R

internal object ComposableSingletonsCodeBrowserScreen {
    val emptyCsvMessage: @Composable ColumnScope.() -> Unit = {
        Text(stringResource(R.string.codebrowser_csv_empty))
    }
}
