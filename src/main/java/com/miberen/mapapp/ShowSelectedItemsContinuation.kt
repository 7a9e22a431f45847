/*
 * Shows the given waypoints on the waypoint overlay and returns where to centre the map. The
 * overlay is first reset to the given waypoints, and then the waypoints the settings list as shown
 * are added back. A single waypoint is centred at its own zoom, several are framed by their
 * bounding box, and an empty list gives null.
 */
package com.miberen.mapapp

import geo.BoundingBox
import model.Waypoint
import map.waypoint.WaypointOverlay

class ShowSelectedItemsContinuation(
    private val activity: MapActivity,
    private val waypoints: MutableList<Waypoint>
) {
    suspend operator fun invoke(): MapActivity.CenterZoom? {
        val curWps = activity.settings.getShownWaypoints()

        val wpOverlay = activity.getOverlayManager(-1)?.getOverlay(2) as WaypointOverlay?
        wpOverlay?.apply {
            this.setWaypoints(waypoints)
            if (curWps.isNotEmpty()) {
                this.addWaypoints(curWps)
            }
        }

        var cz: MapActivity.CenterZoom? = null
        if (waypoints.size == 1) {
            val wp = waypoints.first()
            val point = wp.getPoint()
            val zoom = wp.getZoom()
            cz = MapActivity.CenterZoom(point, zoom)
        } else if (waypoints.size > 1) {
            val bbox = BoundingBox.fromPoints(waypoints)
            cz = activity.centerZoomForBbox(bbox, -1)
        }

        return cz
    }
}

/** Shows [waypoints] on the waypoint overlay with the shown ones; the centre and zoom that frame them. */
suspend fun MapActivity.loadWaypointsCenterZoom(waypoints: List<Waypoint?>) =
    ShowSelectedItemsContinuation(this, waypoints.filterNotNull().toMutableList())()
