/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package com.alletix.ubgitea.feature.home

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
