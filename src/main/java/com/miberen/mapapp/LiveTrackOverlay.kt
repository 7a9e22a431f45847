/*
 * Draws the live track as polylines on the map. Recent fixes are kept in a short point buffer, and
 * older ones in a MultiZoomTrackCache that gives point lists per zoom level. Recorded location
 * updates are added to the buffer. Once it holds more than 100 points, a snapshot goes to a new
 * cache loader. onLoaded then swaps in the result and seeds the buffer with the cache's last
 * point, so the two lines meet. loadTrackAsync fills the cache from the database on its own
 * thread. When the track is paused, the buffers are dropped and the SegmentDrawer draws the track
 * instead.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import drawing.DrawingContainer
import drawing.SegmentDrawer
import geo.BoundingBox
import geo.GeoPoint
import geo.LocationSource
import geo.ScreenPoint as MutableScreenPoint
import app.routes.AppDatabase
import app.util.ErrorLogger
import app.util.MultiZoomTrackCache
import app.util.RouteMetrics

/**
 * Show the live-tracks on the map.
 */
class LiveTrackOverlay(ctx: Context, paintColor: Int, strokeWidth: Float, trackIconStart: MapIconProvider.SymbolType) :
    AbstractTileOverlay(ctx), MultiZoomTrackCache.LoadCallback {

    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = paintColor
        this.strokeWidth = strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    private val scratchPoint = MutableScreenPoint()
    private val viewBounds = BoundingBox()
    private var startPoint: GeoPoint? = null
    private var pointData: MultiZoomTrackCache? = null
    private var paused: Boolean = false
    private val points = mutableListOf<GeoPoint>()
    private var startIcon: MapIconProvider.SymbolEntry?
    private val segmentFilter = RouteMetrics()
    private val lastScreenPoint = MutableScreenPoint()
    /**
     * The JvmName stops the generated getter from clashing with the getSegmentDrawer() function
     * below on the JVM. The drawer is created the first time it is used.
     */
    @get:JvmName("lazySegmentDrawer")
    private val segmentDrawer: SegmentDrawer by lazy {
        SegmentDrawer(getContext(), MapIconProvider.SymbolType.TrackSegmentStart, MapIconProvider.SymbolType.TrackSegmentEnd, paintColor, strokeWidth)
    }

    init {
        startIcon = ctx.resources.let { MapIconProvider(ctx).getSymbolEntry(trackIconStart) }
    }

    /**
     * Draws only when the cache has finished loading and its bounds intersect the view. The
     * cache's lock is held so onLoaded cannot swap the cache out during drawing.
     */
    private fun drawCachedSegments(canvas: Canvas, mapView: MapViewController, boundingBox: BoundingBox, zoom: Int) {
        pointData?.let { pointData ->
            if (pointData.ready && pointData.bounds != null) {
                val bbox = pointData.bounds!!
                if (boundingBox.intersects(bbox)) {
                    synchronized(pointData) {
                        val pointBuffer = pointData.getPointsForZoom(zoom, mapView.getBaseScale())
                        synchronized(pointBuffer) {
                            drawPolyline(canvas, mapView, boundingBox, pointBuffer)
                        }
                    }
                }
            }
        }
    }

    private fun drawPoints(canvas: Canvas, mapView: MapViewController, boundingBox: BoundingBox) {
        synchronized(points) {
            drawPolyline(canvas, mapView, boundingBox, points)
        }
    }

    /**
     * Walks pairs of consecutive points and draws each segment the filter reports as visible. It
     * reuses the previous end point's screen position as the next start. After a hidden segment,
     * connect stays false, so every later visible segment projects its start point again. Example:
     * for points A, B, C with A–B hidden, B–C is drawn from projected B to projected C.
     */
    private fun drawPolyline(canvas: Canvas, mapView: MapViewController, boundingBox: BoundingBox, pointBuffer: List<GeoPoint>) {
        synchronized(pointBuffer) {
            val size = pointBuffer.size
            if (size >= 2) { // need at least two points to draw a line
                var pPrev: GeoPoint = pointBuffer[0]
                mapView.projectPoint(pPrev, lastScreenPoint)
                var connect = true
                for (idx in 1 until size) {
                    val pCurr: GeoPoint = pointBuffer[idx]
                    when (segmentFilter.isSegmentVisible(pPrev, pCurr, boundingBox)) {
                        true -> {
                            if (!connect) {
                                mapView.projectPoint(pPrev, lastScreenPoint)
                            }
                            mapView.projectPoint(pCurr, scratchPoint)
                            canvas.drawLine(lastScreenPoint.x, lastScreenPoint.y, scratchPoint.x, scratchPoint.y, paint)
                            lastScreenPoint.set(scratchPoint)
                        }
                        else -> connect = false
                    }
                    pPrev = pCurr
                }
            }
        }
    }

    private fun flushPointBuffer() {
        val mzt = MultiZoomTrackCache(pointData, true)
        // The loader copies on another thread, so it gets a snapshot taken under the buffer's lock.
        mzt.loadPoints(synchronized(points) { ArrayList(points) }, this)
    }

    private fun getSegmentDrawer(): SegmentDrawer {
        return segmentDrawer
    }

    override fun loadTrackAsync() {
        ErrorLogger.log("LiveTrackOverlay2#fetchTrackdataAsynchron")

        setDataLoaded(false)

        // Runs on a separate thread. setDataLoaded(true) sits in finally, so the loaded flag is
        // set even if a query throws.
        Thread {
            var points: List<GeoPoint>? = null
            try {
                getContext().let {
                    val db = AppDatabase.TrackDatabaseFactory.getInstance(it)
                    val track = db.getLiveTrack()
                    // With a live track, the track is passed to the segment drawer, and only
                    // points whose _id is above the value from getMaxSegmentId are queried.
                    // Without one, all points stored under that track id are read.
                    if (track != null) {
                        getSegmentDrawer().setTrack(track, paint.color)
                        val lastPartId = db.getMaxSegmentId(64558L)
                        ErrorLogger.log("tp seg max id: $lastPartId")
                        val argsP = arrayOf("64558", lastPartId.toString())
                        points = db.queryTrackPoints(
                            "track_id=? AND _id>?",
                            argsP,
                            null
                        )
                    } else {
                        points = db.getTrackPoints(64558L)
                    }
                    points?.let { worldPoints ->
                        val mzt = MultiZoomTrackCache()
                        mzt.loadPoints(worldPoints, this)
                        // A start point is set only when at least two points were returned.
                        if (worldPoints.size > 1) {
                            startPoint = worldPoints.first()
                        }
                    }
                }
            } finally {
                setDataLoaded(true)
            }
        }.start()
    }

    /**
     * trackPoints must not be empty, because first() throws NoSuchElementException on an empty
     * list.
     */
    fun setTrackPoints(trackPoints: List<GeoPoint>) {
        points.clear()
        points.addAll(trackPoints)
        startPoint = trackPoints.first()
    }

    fun onTrackPaused() {
        ErrorLogger.log("LiveTRackOverlay2#updateForTrackPaused")

        val db = AppDatabase.TrackDatabaseFactory.getInstance(getContext())
        val track = db.getLiveTrack()
        // Only a paused live track changes state. The buffers and start point are cleared, so
        // draw() shows only the segment drawer's output.
        if (track?.isPaused() == true) {
            getSegmentDrawer().setTrack(track, paint.color)
            paused = true
            points.clear()
            startPoint = null
            pointData = null
        }
    }

    /**
     * Called when a cache load finishes. The buffer is emptied and seeded with the last point of
     * the zoom-0 list, so new fixes continue the line from where the cache ends.
     */
    override fun onLoaded(pdg: MultiZoomTrackCache) {
        synchronized(points) {
            points.clear()
            val lowZoomPoints = pdg.getPointsForZoom(0, 1f)
            if (lowZoomPoints.isNotEmpty()) points.add(0, lowZoomPoints.last())
        }
        // If an old cache exists, the swap happens under its lock, which drawCachedSegments holds
        // while drawing.
        pointData?.let { synchronized(it) { pointData = pdg } } ?: kotlin.run { pointData = pdg }
    }

    /**
     * Layers are drawn in this order: buffered points, cached segments, the start icon, then the
     * segment drawer while paused.
     */
    override fun draw(canvas: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        System.currentTimeMillis()
        mapView.getVisibleBoundingBox(viewBounds)

        drawPoints(canvas, mapView, viewBounds)

        val zoom = mapView.zoomLevelAdjustedToESPGS3857
        drawCachedSegments(canvas, mapView, viewBounds, zoom)

        if (isStartIconVisible())
            startPoint?.let { startPoint ->
                if (viewBounds.contains(startPoint)) {
                    mapView.projectPoint(startPoint, scratchPoint)
                    startIcon?.draw(canvas, scratchPoint)
                }
            }

        if (paused) getSegmentDrawer().draw(canvas, mapView, drawTarget, matrix)
    }

    override fun drawPlaceholderIcon(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height

        val hcx = w.toFloat() / 2
        val hcy = h.toFloat() / 2

        // Example for a 64×64 canvas: hcx = hcy = 32, inc = 4 and hinc = 16. This gives a zigzag
        // from (4,60) to (16,16) to (48,48) to (60,4).
        val inc = Math.min(hcx, hcy) / 8f
        val hinc = Math.min(w, h).toFloat() / 4f

        canvas.drawLine(inc, h.toFloat() - inc, hcx - hinc, hcy - hinc, paint)
        canvas.drawLine(hcx - hinc, hcy - hinc, hcx + hinc, hcy + hinc, paint)
        canvas.drawLine(hcx + hinc, hcy + hinc, w.toFloat() - inc, inc, paint)
    }

    override fun onLocationUpdate(loc: Location, source: LocationSource, record: Boolean) {
        if (!acceptsLocationUpdates()) return

        // Only recorded fixes are kept. The first one becomes the start point if there is none
        // yet.
        if (record) {
            val p = GeoPoint(loc.latitude, loc.longitude)
            if (startPoint == null) {
                startPoint = p
            }
            // The size is checked under the same lock as the add, so the 101st point triggers the
            // flush.
            val full = synchronized(points) {
                points.add(p)
                points.size > 100
            }

            if (full) {
                flushPointBuffer()
            }
        }
    }

    override fun setColor(color: Int) {
        paint.color = color
    }

    override fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }
}
