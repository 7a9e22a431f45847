/*
 * Keeps a track at full resolution plus four progressively simplified copies, and picks one by map
 * zoom. loadPoints or loadTrackPoints copies the input into fullPoints on a background coroutine,
 * buildLevels derives each level from the previous one, and then ready is set and the callback
 * runs on that background thread. A parent cache's levels and bounds are prepended, so a child
 * holds the parent's points followed by its own. While a load runs, further load calls are
 * ignored.
 */
package app.util

import geo.BoundingBox
import app.util.RouteSimplifier as TrackSimplifier
import geo.GeoPoint
import model.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Handles track points for multiple different zoom-levels.
 */
class MultiZoomTrackCache(private val parent: MultiZoomTrackCache? = null, private val limitZoom: Boolean = false) {

    private val fullPoints = ArrayList<GeoPoint>()

    private val points10 = ArrayList<GeoPoint>()
    private val points100 = ArrayList<GeoPoint>()
    private val points1000 = ArrayList<GeoPoint>()
    private val points10000 = ArrayList<GeoPoint>()

    var firstPoint: GeoPoint? = null
        private set
    var lastPoint: GeoPoint? = null
        private set

    private var loading = false
    var ready = false

    var bounds: BoundingBox? = null
        private set

    /**
     * Calculate the different scale levels for the given points.
     */
    private fun buildLevels(list: ArrayList<GeoPoint>) {
        bounds = BoundingBox.fromPoints(list)

        val ts = TrackSimplifier(TrackSimplifier.Strategy.DefaultStrategy(), GeoPoint(.0, .0))

        points10.clear()
        points10.addAll(ts.simplify(10f, list))

        points100.clear()
        // Each level simplifies the previous level's output rather than the raw list, so tolerance
        // grows 10, 100, 1000, 10000 across the chain.
        points100.addAll(ts.simplify(100f, points10))

        points1000.clear()
        points1000.addAll(ts.simplify(1000f, points100))

        points10000.clear()
        points10000.addAll(ts.simplify(10000f, points1000))

        if (parent != null) {
            // Parent points are inserted at index 0 so the combined list keeps parent-then-child
            // order; fullPoints already holds the child list at this point.
            fullPoints.addAll(0, parent.fullPoints)
            points10.addAll(0, parent.points10)
            points100.addAll(0, parent.points100)
            points1000.addAll(0, parent.points1000)
            points10000.addAll(0, parent.points10000)

            bounds?.extend(parent.bounds)
        }

        // firstPoint and lastPoint come from this cache's own points only, not the parent's, and
        // stay unchanged for an empty list.
        if (list.size > 0) {
            firstPoint = list.first()
            lastPoint = list.last()
        }
    }

    /**
     * Get the points that are recommended for the given zoom level.
     */
    fun getPointsForZoom(zoom: Int, zoomLevelScaleFactor: Float): ArrayList<GeoPoint> {
        // The scale factor is rounded up and added; e.g. zoom 10 with factor 1.2 gives z 12, which
        // selects points10, and from z 17 fullPoints is used unless limitZoom.
        val z = zoom + ceil(zoomLevelScaleFactor).toInt()
        return when {
            z < 6 -> points10000
            z < 9 -> points1000
            z < 12 -> points100
            !limitZoom && z >= 17 -> fullPoints
            else -> points10
        }
    }

    interface LoadCallback {
        fun onLoaded(cache: MultiZoomTrackCache)
    }

    /**
     * Load the given points asynchronious and build the simplified levels.
     */
    fun loadPoints(gPoints: List<GeoPoint>, callback: LoadCallback) {
        // A load already running wins; this call and its callback are dropped.
        if (loading) {
            return
        }

        ready = false
        loading = true

        CoroutineScope(Dispatchers.Default).launch {
            fullPoints.clear()
            fullPoints.addAll(gPoints)
            buildLevels(fullPoints)

            loading = false
            ready = true

            callback.onLoaded(this@MultiZoomTrackCache)
        }
    }

    /**
     * Load the given points asynchronious and build the simplified levels.
     */
    fun loadTrackPoints(trackPoints: ArrayList<TrackPoint>, callback: LoadCallback) {
        if (loading) {
            return
        }

        ready = false
        loading = true

        CoroutineScope(Dispatchers.Default).launch {
            fullPoints.clear()
            for (tp in trackPoints) {
                fullPoints.add(tp.toGeoPoint())
            }

            buildLevels(fullPoints)

            loading = false
            ready = true

            callback.onLoaded(this@MultiZoomTrackCache)
        }
    }
}
