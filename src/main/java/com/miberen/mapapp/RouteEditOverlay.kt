package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.util.ArrowRenderer
import app.util.GeoCalculator
import res.AppStrings
import app.util.MapCommand as HistoryCommand
import app.util.MapCommand
import app.util.MultiZoomTrackCache
import app.util.RouteMetrics
import app.util.UndoHistory
import drawing.HitResult
import drawing.MarkerRenderer
import drawing.DrawingContainer.DrawTarget
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import geo.ScreenPoint as ScreenOffset
import geo.ScreenPoint
import label.LabelRenderer
import res.ColorRes
import res.DimenRes
import com.miberen.mapapp.ui.LabelUtils
import com.miberen.mapapp.ui.TextMarker
import java.util.Collections
import kotlin.math.min

/**
 * Overlay to draw/edit a route.
 *
 * Selecting one of the points lets the user drag that point.
 *
 * A pending route can be shown in addition to the route points.
 *
 */
class RouteEditOverlay(ctx: Context, color: Int, strokeWidth: Float, view: ImageView?, private val editable: Boolean) :
    BaseOverlay(ctx, view), MultiZoomTrackCache.LoadCallback {

    /**
     * Callback interface.
     */
    interface Callback {
        fun mapView(): MapViewController
    }

    /** The line paint.*/
    private val linePaint = Paint().apply {
        this.color = color
        this.isAntiAlias = true
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        this.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Copy of the line paint, 2 px wider and semi-transparent black; it is drawn before the line
     * so it shows as an outline.
     */
    private val shadowPaint = Paint(linePaint).apply {
        this.color = Color.parseColor("#88000000") // transparent black
        this.strokeWidth = strokeWidth + 2f
    }

    /** Renderer for the marker.*/
    private val markerRenderer: MarkerRenderer = MarkerRenderer(ctx)

    private val markerPaint = Paint().apply {
        this.isAntiAlias = true
        this.style = Paint.Style.STROKE
        this.strokeWidth = ctx.resources.getDimension(DimenRes.markerStrokeWidth)
        this.color = ContextCompat.getColor(ctx, ColorRes.markerBorder)
    }

    /**
     * Copied from markerPaint so it keeps the anti-aliasing and stroke style and only changes
     * width and color.
     */
    private val selectedMarkerPaint = Paint(markerPaint).apply {
        this.strokeWidth = ctx.resources.getDimension(DimenRes.markerStrokeWidthSelected)
        this.color = Color.WHITE
    }

    /** Paint to draw the marker labels. */
    private val labelPaint = TextPaint().apply {
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        this.isAntiAlias = true
    }

    /**
     * Renderer to draw the pending route.
     */
    private val arrowRenderer = ArrowRenderer()

    private val labelBackground = Color.parseColor("#88505BDA")

    /**
     * Contains the points of the pending route.
     *
     * The points for a certain zoom level can be retrieved - if available.
     */
    private val trackCache = MultiZoomTrackCache()


    /** The points of the pending route. */
    private var pendingRoute: MutableList<GeoPoint>? = null

    /**
     * Flags if this overlay has a "pending route".
     */
    private var hasPendingRoute = false

    /** The points (geographic) that make up the route.*/
    val routePoints = ArrayList<GeoPoint>()

    /**
     * The route length.
     */
    var routeLength: Double = 0.0
        private set

    private var routeId = -1L

    /** The position of the marker in pixels. So we don't keep creating new ones during draw.*/
    private val markerPoint = ScreenPoint()

    /** Applying the "reverse" projection we go from pixels to coordinates. We don't want to keep creating points. */
    private val touchGeoPoint = GeoPoint()

    /** Index of the point currently dragged, -1 if none.*/
    private var selectedIndex: Int = -1

    /** The point currently selected. */
    private var selectedPoint: GeoPoint? = null


    /** Determines where a label is placed relative to the neighbouring points. */
    private val labelRenderer = LabelRenderer()

    /** For drawing. Don't want to keep creating new objects. */
    private val segmentStart = ScreenPoint()

    /** For drawing. Don't want to keep creating new objects. */
    private val segmentEnd = ScreenPoint()

    /** For drawing. Don't want to keep creating new objects. */
    private val visibleBounds = BoundingBox()

    /**
     * Flags if route lines should be drawn or not.
     */
    private var showRouteLines = true

    /**
     * For easier handling of route geometry calculations.
     */
    private val routeMetrics = RouteMetrics()


    /**
     * Calculate distances between geo points.
     */
    private val geoCalculator = GeoCalculator()

    /** For calculations. No need to keep new objects around. */
    private val prevOffset = ScreenOffset()

    /** For calculations. No need to keep new objects around. */
    private val nextOffset = ScreenOffset()

    /** For calculations. No need to keep new objects around. */
    private val nextPoint = ScreenPoint()

    /** For calculations. No need to keep new objects around.*/
    private val labelOffset = ScreenPoint()

    /** The callback for this map overlay.*/
    private var callback: Callback? = null

    /**
     * Sorts points by their distance to a reference point.
     */
    private val pointComparator = PointComparator()

    init {
        attachContext(ctx.applicationContext)
    }

    private val colorNormal = ContextCompat.getColor(ctx, ColorRes.pointNormal)

    private val colorSelected = ContextCompat.getColor(ctx, ColorRes.pointSelected)

    private var downX: Int = 0

    private var downY: Int = 0

    private var offsetX = 0

    private var offsetY = 0

    /**
     * The width that can be used by the labels in px. From here on they will be ellipsized.
     */
    private val labelMaxWidth = ctx.resources.getDimension(AppDimens.labelMaxWidth)

    private val selectedStrokeWidth: Float = ctx.resources.getDimension(DimenRes.markerStrokeWidthSelected)
    private val labelTextSize: Float = ctx.resources.getDimension(DimenRes.labelTextSize)

    /** For measuring touch events proximity.*/
    private val touchSlop = ctx.resources.getDimensionPixelSize(AppDimens.touchSlop)

    /** Keeps the history related to this overlay.*/
    private val history = UndoHistory(
        ctx.getString(AppStrings.undo),
        ctx.getString(AppStrings.redo),
    )

    init {
        setOverlayId(901)
    }

    /** During draw we don't want to keep creating new text markers. So keep them here.*/
    private val labelCache = HashMap<Int, TextMarker>()

    /**
     * The map view of the last draw call.
     */
    private var currentMapView: MapViewController? = null

    /**
     * The number of route points.
     */
    val routePointCount: Int
        get() = routePoints.size


    override fun onLoaded(pdg: MultiZoomTrackCache) {
        // Once the pending route is loaded, the plain route lines are hidden and only the arrows
        // are drawn; setPendingRoute(null) turns the lines back on.
        showRouteLines = false
        // currentMapView is only set by draw, so nothing is redrawn if loading finishes before the
        // first draw.
        currentMapView?.recycle()
    }

    /**
     * Clears the route.
     */
    fun clearRoute(mapView: MapViewController) {
        executeCommand(ReplaceRouteCommand(mapView))
    }

    /**
     * Removes the currently selected element from the route.
     */
    fun deleteSelected(mapView: MapViewController): Boolean {
        // Returns false when nothing is selected or when the selected point is no longer part of
        // the route.
        selectedPoint?.let {
            when {
                routePoints.contains(it) -> {
                    executeCommand(DeletePointCommand(mapView, it))
                    return true
                }
                else -> return false
            }
        } ?: return false
    }

    fun canRedo(): Boolean {
        return history.canRedo()
    }

    fun canUndo(): Boolean {
        return history.canUndo()
    }

    fun isSelectedInRoute(): Boolean {
        return selectedPoint?.let {
            routePoints.contains(it)
        } ?: false
    }

    fun addPoint(mapView: MapViewController, gp: GeoPoint) {
        executeCommand(AddPointCommand(mapView, gp, selectedPoint))
    }

    fun hasHistory(): Boolean {
        return history.hasHistory()
    }

    override fun onTouchDown(x: Float, y: Float, mapView: MapViewController): Boolean {
        if (editable) {
            if (routePoints.isNotEmpty()) {
                val hitResult = hitTest(x, y, mapView)
                selectedPoint = hitResult?.item
                selectedIndex = hitResult?.index ?: -1

                return if (selectedIndex != -1) {
                    dragMode = true
                    // hitTest has just stored the touch position in downX and downY, so this call
                    // relies on hitTest running first.
                    moveSelectedTo(mapView, downX, downY)
                    true
                } else {
                    false
                }
            }
        }

        return false
    }

    override fun onSingleTap(e: MotionEvent, mapView: MapViewController): Boolean {
        if (!editable) {
            return false
        }

        selectedIndex = -1

        val hitResult = hitTest(e.x, e.y, mapView)
        if (hitResult != null) {
            selectedPoint = when {
                // Tapping the point that is already selected clears the selection; tapping any
                // other marker selects it.
                selectedPoint != null && routePoints.indexOf(selectedPoint!!) == hitResult.index -> null
                else -> hitResult.item
            }
            mapView.recycle()
        } else {
            val newPoint = mapView.screenToMap(e.x, e.y, null)
            // The previous selection is captured before the new point replaces it, so the new
            // point is inserted after it; if screenToMap returns null, nothing is added and the
            // selection ends up null.
            val prev = selectedPoint
            selectedPoint = newPoint
            newPoint?.let {
                executeCommand(AddPointCommand(mapView, it, prev))
            }
        }

        return true
    }

    override fun onTouchEvent(event: MotionEvent, mapView: MapViewController): Boolean {
        if (editable) {
            if (selectedIndex != -1) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // The offset is relative to the touch-down position; drawing shifts the
                        // selected marker and its segments by it, while routePoints stays
                        // unchanged until the finger is lifted.
                        offsetX = event.x.toInt() - downX
                        offsetY = event.y.toInt() - downY
                        mapView.invalidate()
                        moveSelectedTo(mapView, downX + offsetX, downY + offsetY)
                    }

                    MotionEvent.ACTION_UP -> {
                        routePoints[selectedIndex].let { orgPoint ->
                            ScreenPoint().let { tmp ->
                                mapView.projectPoint(orgPoint, tmp)
                                tmp.x += offsetX
                                tmp.y += offsetY
                                mapView.screenToMap(tmp.x, tmp.y, null)?.let { droppedOver ->
                                    droppedOver.setFrom(orgPoint)

                                    val prevIdx = selectedIndex
                                    // The selection and drag offsets are reset before the command
                                    // runs, so the redraw it triggers no longer shifts the marker
                                    // at prevIdx by the stale offset; prevIdx keeps the index
                                    // because selectedIndex is already -1 by then.
                                    selectedIndex = -1
                                    offsetY = 0
                                    offsetX = 0
                                    downY = 0
                                    downX = 0
                                    selectedPoint = droppedOver
                                    executeCommand(ReplacePointCommand(mapView, prevIdx, droppedOver))


                                    dragMode = false
                                }
                            }
                        }
                    }

                    else -> return false
                }
                return true
            }
        }

        return false
    }

    override fun draw(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        currentMapView = mapView
        // An empty route also skips the pending-route arrows, even when a pending route is loaded.
        if (routePoints.isEmpty()) return

        mapView.getVisibleBoundingBox(visibleBounds)

        if (showRouteLines) {
            drawRouteLines(c, mapView, visibleBounds, matrix)
        }

        if (hasPendingRoute) {
            if (trackCache.ready) {
                arrowRenderer.drawArrows(
                    c,
                    mapView,
                    visibleBounds,
                    trackCache.getPointsForZoom(mapView.getZoomLevelAdjustedToESPGS3857(), mapView.getBaseScale()),
                    linePaint,
                    shadowPaint
                )
            }
        }

        drawMarkers(c, mapView, matrix)

    }

    override fun drawIndicator(c: Canvas) {
        val width = c.width.toFloat()
        val height = c.height.toFloat()

        // For a 96 x 96 canvas and a text size of 12, rowHeight = 12 + 48 / 8 = 18, so the
        // diagonal runs from (18, 78) to (78, 18).
        val rowHeight = labelTextSize + (min(width / 2f, height / 2f) / 8f)

        val startFromLowerLeft = rowHeight
        val yFromLowerLeft = height - startFromLowerLeft
        val endFromLeftLower = width - rowHeight
        val yFromUpperRight = rowHeight

        c.drawLine(
            startFromLowerLeft,
            yFromLowerLeft,
            endFromLeftLower,
            yFromUpperRight,
            shadowPaint
        )
        c.drawLine(
            startFromLowerLeft,
            yFromLowerLeft,
            endFromLeftLower,
            yFromUpperRight,
            linePaint
        )

        // End markers are only drawn when four text heights fit into the shorter side; 48 < 96 in
        // the example above.
        if (labelTextSize * 4f < min(width, height)) {
            markerRenderer.draw(c, startFromLowerLeft, yFromLowerLeft, false)
            markerRenderer.draw(c, endFromLeftLower, yFromUpperRight, false)
        }
    }

    /**
     * Recalculates the total length of the route.
     */
    private fun updateRouteLength() {
        routeLength = RouteMetrics.totalLength(routePoints)
    }

    /**
     * Draw lines between the points.
     */
    private fun drawRouteLines(canvas: Canvas, mapView: MapViewController, bounds: BoundingBox, matrix: Matrix?) {
        if (routePoints.size < 2) {
            return
        }

        var isPrevInBounding = true
        var prev = routePoints[0]
        projectToScreen(mapView, prev, matrix, segmentStart)
        if (selectedIndex == 0) {
            segmentStart.x += offsetX
            segmentStart.y += offsetY
        }
        for ((i, pt) in routePoints.withIndex()) {
            if (routeMetrics.isSegmentVisible(prev, pt, bounds)) {
                if (!isPrevInBounding) {
                    projectToScreen(mapView, prev, matrix, segmentStart)
                }
                projectToScreen(mapView, pt, matrix, segmentEnd)
                if (i == selectedIndex) {
                    segmentEnd.x += offsetX
                    segmentEnd.y += offsetY
                }
                canvas.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, shadowPaint)
                canvas.drawLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y, linePaint)
                // The next segment starts where this one ended, including any drag offset applied
                // to segmentEnd.
                segmentStart.x = segmentEnd.x
                segmentStart.y = segmentEnd.y
            } else {
                // The flag is never set back, so after the first skipped segment every later
                // visible segment projects its start point again.
                isPrevInBounding = false
            }
            prev = pt
        }
    }

    private fun drawMarkers(canvas: Canvas, mapView: MapViewController, matrix: Matrix?) {
        val size = routePoints.size
        if (size < 1) return

        var prevLabelPosition: ScreenPoint? = null

        for (i in 0 until size) {
            val geoPoint = routePoints[i]
            projectToScreen(mapView, geoPoint, matrix, markerPoint)
            val txt = textMarkerFor(geoPoint, i)
            // The point being dragged is drawn at its offset position and gets no label.
            if (i == selectedIndex) {
                markerRenderer.draw(canvas, markerPoint.x + offsetX, markerPoint.y + offsetY, true)
            } else {
                val selected = selectedPoint != null && selectedPoint == geoPoint
                if (selected) {
                    txt.textPaint.typeface = Typeface.DEFAULT_BOLD
                    txt.borderPaint = selectedMarkerPaint
                } else {
                    txt.textPaint.typeface = Typeface.DEFAULT
                    txt.borderPaint = markerPaint
                }
                markerRenderer.draw(canvas, markerPoint.x, markerPoint.y, selected)

                var hasNext = false
                if (size > 1 && i < size - 1) {
                    val nextPt = routePoints[i + 1]
                    mapView.projectPoint(nextPt, nextPoint)
                    nextOffset.set(nextPoint.x, nextPoint.y)
                    hasNext = true
                }

                // Placement considers the previous marker's screen position and the next point, so
                // the label can be kept away from the lines leaving the marker.
                val labelPos = labelRenderer.placement(
                    markerPoint,
                    if (prevLabelPosition != null) prevOffset.apply { set(prevLabelPosition.x, prevLabelPosition.y) } else null,
                    if (hasNext) nextOffset else null
                )
                computeLabelOffset(labelPos, txt, labelOffset)

                txt.draw(
                    canvas,
                    markerPoint.x + labelOffset.x,
                    markerPoint.y + labelOffset.y
                )
            }

            if (prevLabelPosition == null) {
                // Allocated once per draw and reused for every following marker.
                prevLabelPosition = ScreenPoint()
            }
            prevLabelPosition.set(markerPoint)

        }
    }

    /**
     * Does a reverse projection of the touch coordinates to match them against the points of the route.
     */
    private fun hitTest(touchX: Float, touchY: Float, mapView: MapViewController): HitResult<GeoPoint>? {
        mapView.getVisibleBoundingBox(visibleBounds)
        val pointList = ArrayList<GeoPoint>()
        for (p in routePoints) {
            if (visibleBounds.contains(p)) {
                pointList.add(p)
            }
        }

        mapView.screenToMap(touchX, touchY, touchGeoPoint)
        pointComparator.setReferenceX(touchGeoPoint.lon)
        pointComparator.setReferenceY(touchGeoPoint.lat)
        // Candidates are sorted by geographic distance to the touch, so when the touchSlop squares
        // of several markers overlap, the nearest point wins; only points inside the visible
        // bounds are tested.
        Collections.sort(pointList, pointComparator)

        for (pt in pointList) {
            mapView.projectPoint(pt, markerPoint)
            val bounds = RectF(markerPoint.x, markerPoint.y, markerPoint.x, markerPoint.y)
            // Growing the empty rect by touchSlop on each side gives a square 2 * touchSlop wide
            // centred on the marker, e.g. 48 px for a touchSlop of 24.
            bounds.inset(-touchSlop.toFloat(), -touchSlop.toFloat())

            if (bounds.contains(touchX, touchY)) {
                val iOf = routePoints.indexOf(pt)
                downX = touchX.toInt()
                downY = touchY.toInt()

                mapView.invalidate()

                return HitResult(pt).apply {
                    index = iOf
                    x = downX
                    y = downY
                }

            }
        }

        return null
    }

    /**
     * Replace the current points of the route with the points provided.
     */
    fun setRoute(routePoints: ArrayList<GeoPoint>, id: Long) {
        // Same lock as the reversal and the restore in ReplaceRouteCommand.
        synchronized(this.routePoints) {
            this.routePoints.clear()
            this.routePoints.addAll(routePoints)
            this.routeId = id

            // Computed from the argument, which has the same contents as routePoints at this
            // point.
            routeLength = RouteMetrics.totalLength(routePoints)
        }
    }

    /**
     * Replace the pending route.
     */
    fun setPendingRoute(list: MutableList<GeoPoint>?) {
        if (list != null) {
            trackCache.loadPoints(list, this)
            this.pendingRoute = list
            this.hasPendingRoute = true
        } else {
            this.pendingRoute = null
            this.hasPendingRoute = false
            showRouteLines = true
        }
    }

    /**
     * Removes the pending route.
     */
    fun clearPendingRoute() {
        setPendingRoute(null)
    }

    /**
     * Reverses the order of the route points.
     */
    fun reverseRoute(mapView: MapViewController) {
        executeCommand(ClearRouteCommand(mapView))
    }

    fun setCallback(cb: Callback) {
        callback = cb
    }

    /** The editor's map view becomes the one the edit commands work on. */
    fun attachProvider(provider: MapViewProvider) {
        setCallback(object : Callback {
            override fun mapView(): MapViewController = provider.getMapView()
        })
    }

    fun getPoints(): List<GeoPoint> = routePoints

    fun getPointCount(): Int = routePointCount

    /** Length of the line through the points in metres. */
    fun getTotalDistance(): Double = routeLength

    /** Starts editing the stored route [id]; its points are the unchanged state. */
    fun loadRoute(points: List<GeoPoint>, id: Long) {
        setRoute(ArrayList(points), id)
        history.clear()
        selectedPoint = null
    }

    /** Whether edits were made since the route was loaded. */
    fun hasUnsavedChanges(): Boolean = history.hasHistory()

    /** Whether a tap at [x], [y] (px) lies on one of the points. */
    fun isPointAt(x: Float, y: Float, mapView: MapViewController): Boolean = hitTest(x, y, mapView) != null

    fun canRemoveLast(): Boolean = routePoints.isNotEmpty()

    fun removeLastPoint(mapView: MapViewController): Boolean {
        val last = routePoints.lastOrNull() ?: return false
        executeCommand(DeletePointCommand(mapView, last))
        return true
    }

    /** Removes the selected point. */
    fun removePoint(mapView: MapViewController): Boolean = deleteSelected(mapView)

    fun removeAll(mapView: MapViewController) = clearRoute(mapView)

    private fun executeCommand(command: HistoryCommand) {
        history.execute(command)
    }

    fun undo(): Boolean {
        return history.undo()
    }

    fun redo(): Boolean {
        return history.redo()
    }

    /**
     * Clears the route, undo restores the previous points.
     */
    private inner class ReplaceRouteCommand(mapView: MapViewController) : BaseRouteCommand(mapView) {
        private val saved = ArrayList<GeoPoint>()

        override fun execute() {
            // The points are copied before clearing so undo can restore them; clearing also drops
            // the pending route.
            saved.clear()
            saved.addAll(routePoints)

            routePoints.clear()
            routeLength = 0.0
            setPendingRoute(null)
            invalidateMap()
        }

        override fun undo() {
            synchronized(routePoints) {
                routePoints.clear()
                routePoints.addAll(saved)
                updateRouteLength()
            }
            invalidateMap()
        }

        override fun getDescription(): String {
            return context.getString(AppStrings.clearRoute)
        }
    }

    /**
     * Replace point with another.
     */
    private inner class ReplacePointCommand(mapView: MapViewController, private val index: Int, private val endCoords: GeoPoint) :
        BaseRouteCommand(mapView) {

        private var replaced: GeoPoint? = null

        override fun execute() {
            routePoints.add(index, endCoords)
            // Inserting the new point at index and then removing index + 1 swaps one element in
            // place, so the list size and every other index stay unchanged; the removed point is
            // kept so undo can swap it back.
            replaced = routePoints.removeAt(index + 1)
            routeLength = RouteMetrics.totalLength(routePoints)
            invalidateMap()
        }

        override fun undo() {
            val p = replaced
            if (p != null) {
                // The same swap in reverse puts the original point back at index and drops the
                // moved one; if execute never ran, replaced is null and undo does nothing.
                routePoints.add(index, p)
                routePoints.removeAt(index + 1)
                routeLength = RouteMetrics.totalLength(routePoints)

                invalidateMap()
            }
        }

        override fun getDescription(): String {
            return context.getString(AppStrings.movePoint)
        }
    }

    /**
     * Reverses the order of the route points. Undo reverses them again.
     */
    private inner class ClearRouteCommand(mapView: MapViewController) : BaseRouteCommand(mapView) {

        override fun execute() {
            if (routePoints.isNotEmpty()) {
                synchronized(routePoints) {
                    // Reversing is its own inverse, which is why undo just calls execute again; an
                    // empty route is left alone.
                    routePoints.reverse()
                }
                invalidateMap()
            }
        }

        override fun undo() {
            execute()
        }

        override fun getDescription(): String {
            return context.getString(AppStrings.reverseRoute)
        }
    }


    /**
     * Deletes selected point.
     */
    private inner class DeletePointCommand(mapView: MapViewController, private val pointToDelete: GeoPoint) :
        BaseRouteCommand(mapView) {

        private var index: Int = -1

        override fun execute() {
            // The index is recorded so undo reinserts the point at its old position; if the point
            // was not in the route, undo does nothing.
            index = routePoints.indexOf(pointToDelete)

            if (index != -1) {
                routePoints.remove(pointToDelete)

                updateRouteLength()

                invalidateMap()
            }
        }

        override fun undo() {
            if (index != -1) {
                routePoints.add(index, pointToDelete)

                updateRouteLength()

                invalidateMap()
            }
        }

        override fun getDescription(): String {
            return context.getString(AppStrings.deletePoint)
        }
    }

    /**
     * Adds a point.
     * Depending on the previously selected point (if any) the point will either get added at the end or "under" the
     * previously selected point.
     */
    private inner class AddPointCommand(mapView: MapViewController, private val point: GeoPoint, private val afterPoint: GeoPoint3?) :
        BaseRouteCommand(mapView) {

        override fun redo() {
            // Like execute, redo inserts after the previous selection when it is still in the
            // route, otherwise appends, and recenters the map if the point lands outside the bounds.
            val idx = if (afterPoint == null) -1 else routePoints.indexOf(afterPoint)
            if (idx == -1) {
                routePoints.add(point)
            } else {
                routePoints.add(idx + 1, point)
            }

            val count = routePoints.size
            if (count > 1) {
                updateRouteLength()
            }
            ensureVisible(point)

            invalidateMap()
        }

        override fun execute() {
            if (afterPoint == null) {
                // Without a previous selection, or when it is no longer in the route, the point is
                // appended; otherwise it goes directly after it.
                routePoints.add(point)
            } else {
                val idx = routePoints.indexOf(afterPoint)
                if (idx == -1) {
                    routePoints.add(point)
                } else {
                    routePoints.add(idx + 1, point)
                }
            }

            val count = routePoints.size
            if (count > 1) {
                // The total is recomputed over all points, so a point inserted in the middle
                // replaces the segment it splits.
                updateRouteLength()
            }
            selectedPoint = point

            invalidateMap()
        }

        override fun undo() {
            // count is taken before the removal, so after an append routePoints[count - 2] is the
            // point that is last again; with a single point the length goes back to 0.
            val count = routePoints.size
            routePoints.remove(point)
            if (count > 1) {
                val nextToRemove = routePoints[count - 2]
                updateRouteLength()
                ensureVisible(nextToRemove)
            } else {
                routeLength = 0.0
            }

            invalidateMap()
        }

        override fun getDescription(): String {
            return context.getString(AppStrings.addPoint)
        }
    }

    /**
     * Base class for all commands with some useful common code.
     */
    abstract inner class BaseRouteCommand(mapView: MapViewController) : MapCommand() {
        private val tmpPoint = ScreenPoint()
        /**
         * Bounds cover the map view's size at the time the command is created, minus a 64 px band
         * at the top and bottom; a point inside either band also counts as off screen. The cast
         * throws ClassCastException if mapView is not a View.
         */
        private val bounds = RectF(0f, 64f, (mapView as View).width.toFloat(), (mapView as View).height.toFloat() - 64f)

        /**
         * Ensures that the map is on a position where the previously added point is visible if it was outside
         * the boundaries.
         */
        fun ensureVisible(gPoint: GeoPoint) {
            val mapView = mapView()
            mapView.projectPoint(gPoint, tmpPoint)
            if (!bounds.contains(tmpPoint.x, tmpPoint.y)) {
                mapView.setMapCenter(gPoint)
            }
        }

        /**
         * Provide a reference to the map where the edits are done.
         */
        protected fun mapView(): MapViewController {
            // Commands that redraw or recenter the map need setCallback to have been called first,
            // otherwise they throw.
            return callback?.mapView() ?: throw IllegalStateException("No callback set!!")
        }

        /**
         * Ensure the map gets updated.
         */
        protected fun invalidateMap() {
            mapView().recycle()
        }
    }

    private fun labelFor(gp: GeoPoint, idx: Int): String {

        // Labels are numbered from 1; a point at index 2 tagged "Hut" becomes "3: Hut", ellipsized
        // at the end if it is wider than labelMaxWidth.
        return StringBuilder((idx + 1).toString()).run {
            val label = gp.getTag("label")

            when (label == null) {
                true -> toString()
                else -> {
                    this.append(": $label")
                    TextUtils.ellipsize(this.toString(), labelPaint, labelMaxWidth, TextUtils.TruncateAt.END).toString()
                }
            }
        }
    }

    /**
     * Draw flags: Depending on the label placement, align the label accordingly.
     */
    private fun computeLabelOffset(placement: Int, txt: TextMarker, oPoint: ScreenPoint) {
        val bw = txt.bounds.width().toFloat()
        val bh = txt.bounds.height().toFloat()
        val hw = bw / 2f
        val hh = bh / 2f

        val offsetText = labelTextSize
        // Placement codes are 2 above, 4 right, 8 below and 16 left; any other value places the
        // label below. For a text size of 12 and label bounds of 30 x 20, below gives y = 12 + 10
        // = 22 and left gives x = -(12 + 15) = -27.
        when (placement) {
            // below
            8 -> {
                oPoint.x = 0f
                oPoint.y = offsetText + hh
            }

            // left
            16 -> {
                oPoint.x = -(offsetText + hw)
                oPoint.y = 0f
            }

            // right
            4 -> {
                oPoint.x = offsetText + hw;
                oPoint.y = 0f
            }

            // above
            2 -> {
                oPoint.x = 0f
                oPoint.y = -(offsetText + hh)
            }

            else -> {
                oPoint.x = 0f
                oPoint.y = (offsetText + hh)
            }
        }
    }

    /**
     * Construct text markers for the point labels.
     */
    private fun textMarkerFor(gp: GeoPoint, idx: Int): TextMarker {
        // Markers are cached by index and reused on every draw, so the cache holds as many entries
        // as the route has had points at most.
        val txt = labelCache[idx] ?: TextMarker(context, null, labelPaint.textSize, ContextCompat.getColor(context, android.R.color.white), labelBackground).let {
            it.shape = LabelUtils.LabelShape.Circle
            it.cornerRadius = context.resources.getDimension(DimenRes.labelCornerRadius)
            labelCache[idx] = it
            it
        }

        val label = labelFor(gp, idx)

        txt.shape = when {
            // Labels shorter than three characters, i.e. untagged points 1 to 99, get a circle;
            // "100" and tagged labels get a rounded rect.
            label.length < 3 -> LabelUtils.LabelShape.Circle
            else -> LabelUtils.LabelShape.RoundedRect
        }

        label.let {
            txt.text = it
        }

        return txt
    }

}
