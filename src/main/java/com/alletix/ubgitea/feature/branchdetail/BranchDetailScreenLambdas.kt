/*
 * Provides a shared composable that draws the pull-request icon labelled with the localized
 * work-items string.
 */
package com.alletix.ubgitea.feature.branchdetail

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alletix.ubgitea.R
import com.alletix.ubgitea.ui.components.UBIcon

internal val workItemsIcon: @Composable () -> Unit = { UBIcon(R.drawable.ic_ub_pull_request, stringResource(R.string.repositories_work_items)) }
