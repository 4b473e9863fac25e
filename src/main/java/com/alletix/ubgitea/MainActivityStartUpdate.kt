/*
 * No-argument function object that calls startUpdate on the held MainActivity each time.
 */
package com.alletix.ubgitea

private class MainActivityStartUpdate(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startUpdate()
    }
}
