/*
 * Forwards each invocation to the main activity's startUpdate method.
 */
package com.alletix.ubgitea

private class StartUpdate2(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.startUpdate()
    }
}
