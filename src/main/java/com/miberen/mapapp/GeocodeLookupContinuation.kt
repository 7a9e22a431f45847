/*
 * Fills in a waypoint's name and description by reverse geocoding on the IO dispatcher, then
 * stores the waypoint and adds it to the waypoint overlay of map view -1.
 */
package com.miberen.mapapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Waypoint
import app.routes.WaypointDatabase

private class GeocodeLookupContinuation(
    private val waypoint: Waypoint,
    private val activity: MapActivity,
    private val database: WaypointDatabase
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            ReverseGeocodeContinuation(activity, waypoint, database).invoke()
        }

        // This runs after withContext returns, so the saved waypoint already carries either the
        // geocoded name or the default one.
        MapActivity.saveWaypointWithSettings(database, activity, waypoint)
    }
}

/** Stores [waypoint] and shows it on the map's waypoint overlay. */
internal fun MapActivity.Companion.saveWaypointWithSettings(database: WaypointDatabase, activity: MapActivity, waypoint: Waypoint) {
    database.saveWaypoint(waypoint)
    activity.getOverlayManager(-1)?.addWaypoint(activity, waypoint.id)
}
