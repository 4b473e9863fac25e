/*
 * Adapts a plain suspend block into a CoroutineScope receiver lambda that just runs it and ignores
 * the scope.
 */
package com.alletix.ubgitea.feature.codebrowser

import kotlinx.coroutines.CoroutineScope

internal fun codeBrowserStartOperation(
    block: suspend () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    block()
}
