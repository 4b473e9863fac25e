/*
 * No-argument callback that calls startUpdate on the held main activity.
 */
package com.alletix.ubgitea

private class StartUpdate(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startUpdate()
    }
}
