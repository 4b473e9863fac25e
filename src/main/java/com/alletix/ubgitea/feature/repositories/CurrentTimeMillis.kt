/*
 * Wraps the system wall clock as a function returning the current epoch milliseconds.
 */
package com.alletix.ubgitea.feature.repositories

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
