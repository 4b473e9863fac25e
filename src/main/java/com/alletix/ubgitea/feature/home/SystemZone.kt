/*
 * Supplies the system default time zone, read again on each call.
 */
package com.alletix.ubgitea.feature.home

import java.time.ZoneId

internal object SystemZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
