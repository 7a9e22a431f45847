/*
 * Fetches the waypoints currently shown, as recorded in the activity's settings.
 */
package com.miberen.mapapp

class LoadListContinuation(private val activity: MapActivity) {
    suspend operator fun invoke() = activity.settings.getShownWaypoints()
}
