/*
 * Looks up waypoints for the given ids through the activity's settings.
 */
package com.miberen.mapapp

private class LongIdsQueryContinuation(
    private val activity: MapActivity,
    private val ids: LongArray
) {
    suspend operator fun invoke() = activity.settings.getWaypointsByIds(ids)
}
