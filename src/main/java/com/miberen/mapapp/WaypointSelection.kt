package com.miberen.mapapp

import model.Route
import model.Waypoint
import app.util.ErrorLogger
import navigation.RouteTracker

/**
 * A selection of waypoints.
 */
object WaypointSelection {

    var pointList: ArrayList<*>? = null

    var trackList: ArrayList<*>? = null

    var selectionMode: Int = 0

    var selectedItem: Route? = null

    var mapSettings: RouteTracker? = null

    /**
     * Both times stay -1 until something assigns them.
     */
    var firstTime = -1L

    var lastTime = -1L

    /**
     * Keep references to pinned waypoints here
     */
    val pinnedWaypoints = HashSet<Waypoint>()

    /**
     * Keep references to unpinned waypoints here
     */
    val unpinnedWaypoints = HashSet<Waypoint>()

    /**
     * Add/remove waypoint to list of pinned/unpinned waypoints.
     */
    fun togglePinned(wp: Waypoint) {
        // The waypoint is filed by its current isPinned flag, which this method does not change.
        // Afterwards it is in exactly one of the two sets. Membership depends on Waypoint equality
        // and hashing.
        if (wp.isPinned) {
            WaypointSelection.pinnedWaypoints.add(wp)
            WaypointSelection.unpinnedWaypoints.remove(wp)
        } else {
            WaypointSelection.unpinnedWaypoints.add(wp)
            WaypointSelection.pinnedWaypoints.remove(wp)
        }

        ErrorLogger.i("new pinned   waypoints: ${WaypointSelection.pinnedWaypoints.size}")
        ErrorLogger.i("new unpinned waypoints: ${WaypointSelection.unpinnedWaypoints.size}")
    }
}
