/*
 * Puts search results on the map and works out where to move the view. Results of type 1 are
 * resolved to stored waypoints, and these replace the contents of the waypoint overlay. All other
 * results are added as markers to the search-results overlay. The return value is a centre and
 * zoom: a single result is centred at zoom 16 and also written into the shared ref, several
 * results are framed by their bounding box, and no results give null.
 */
package com.miberen.mapapp

import geo.BoundingBox
import model.Waypoint
import com.miberen.mapapp.overlays.SearchResultsOverlay as CacheMapOverlay
import map.waypoint.WaypointOverlay
import location.search.PlaceResult
import kotlin.jvm.internal.Ref

private class PartitionedOverlaysContinuation(
    private val results: List<PlaceResult>,
    private val activity: MapActivity,
    private val ref: Ref.ObjectRef<PlaceResult?>
) {
    suspend operator fun invoke(): MapActivity.CenterZoom? {
        val thisCtx = activity

        // results of type 1 refer to stored waypoints
        val pair = results.partition {
            it.getType() == 1
        }

        val partitionedResults = pair.first

        val cacheResults = pair.second
        if (partitionedResults.isNotEmpty()) {
            val partitionedResultWps = mutableListOf<Waypoint>()
            partitionedResults.forEach {
                val partitionedWaypoint = thisCtx.settings.getWaypoint(it.getId())
                // Ids with no stored waypoint are skipped, so the overlay can show fewer waypoints
                // than there were type 1 results.
                if (partitionedWaypoint != null) partitionedResultWps.add(partitionedWaypoint)
            }
            val wpOverlay = thisCtx.getOverlayManager(-1)?.getOverlay(2) as WaypointOverlay?
            wpOverlay?.setWaypoints(partitionedResultWps)
        }
        if (cacheResults.isNotEmpty()) {
            val extLayer = thisCtx.getOverlayManager(-1)?.getOverlay(28) as CacheMapOverlay?
            extLayer?.addMapMarkerOverlays(cacheResults)
        }

        var cz: MapActivity.CenterZoom? = null

        if (results.size == 1) {
            // Only the single-result case sets the ref, so with zero or several results it keeps
            // whatever value it already had.
            ref.element = results.first()
            cz = MapActivity.CenterZoom(results.first(), 16)
        } else if (results.size > 1) {
            val bbox = BoundingBox.fromPoints(results)
            cz = thisCtx.centerZoomForBbox(bbox, -1)
        }

        return cz
    }
}

/**
 * Shows the search [results] on the map overlays; [place] gets the result when there is only one.
 * Run off the main thread.
 */
@Suppress("UNCHECKED_CAST")
suspend fun loadSearchCenter(results: List<*>, activity: MapActivity, place: Ref.ObjectRef<PlaceResult>) =
    PartitionedOverlaysContinuation(results.filterIsInstance<PlaceResult>(), activity, place as Ref.ObjectRef<PlaceResult?>)()
