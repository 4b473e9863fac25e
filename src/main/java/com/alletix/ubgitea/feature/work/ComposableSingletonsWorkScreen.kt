/*
 * Holds one shared composable lambda that draws the EmptyCup component.
 */
package com.alletix.ubgitea.feature.work

import androidx.compose.runtime.Composable
import com.alletix.ubgitea.ui.components.EmptyCup

internal object ComposableSingletonsWorkScreen {
    val emptyIcon: @Composable () -> Unit = {
        EmptyCup()
    }
}
