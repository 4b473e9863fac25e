/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.alletix.ubgitea

import androidx.compose.runtime.DisposableEffectResult

private class DisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
