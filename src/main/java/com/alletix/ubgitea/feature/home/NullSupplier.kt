/*
 * A function value that returns null on every call.
 */
package com.alletix.ubgitea.feature.home

private object NullSupplier : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
