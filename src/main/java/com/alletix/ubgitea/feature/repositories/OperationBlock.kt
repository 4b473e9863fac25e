/*
 * Adapts a suspend block to a CoroutineScope-taking function; the scope passed in is ignored.
 */
package com.alletix.ubgitea.feature.repositories

import kotlinx.coroutines.CoroutineScope

private class OperationBlock(
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
