/*
 * Saves the back stack as encoded strings; on restore, entries that fail to decode (such as
 * Compare) are dropped, and a lone Home is used if none remain.
 */
package com.alletix.ubgitea.ui.navigation

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

val RouteStackSaver: Saver<List<Route>, Any> =
    listSaver(
        save = { stack ->
            stack.map(RouteEncoding::encode)
        },
        restore = { encoded ->
            encoded
                .mapNotNull(RouteEncoding::decodeOrNull)
                .ifEmpty { listOf(Route.Home) }
        },
    )
