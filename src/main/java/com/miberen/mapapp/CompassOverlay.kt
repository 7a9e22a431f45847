/*
 * Keeps an ordered list of geographic points, drawn as an open path or, with three or more points
 * in area mode, as a filled closed outline, and measures its length and spherical area. A tap adds
 * a point or toggles selection of the point under it. A touch on a point starts a drag that
 * follows the finger on screen and is stored only on release. pan nudges the selected or last
 * point. Additions, moves and route-type switches run as commands through the undo history; their
 * execute and undo change the list and ask the attached provider's map view to redraw. Redrawing
 * can be paused during bulk additions.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.widget.ImageView
import app.util.GeoCalculator
import app.util.MapCommand
import app.util.UndoHistory
import drawing.DrawingContainer.DrawTarget
import drawing.MarkerRenderer
import geo.GeoPoint
import geo.ScreenPoint
import model.Track
import kotlin.math.abs
import kotlin.math.sin

/**
 * The measure overlay (overlay 26): points tapped on the map form a path or the outline of an
 * area. A tap on a point selects it; a selected point can be dragged or nudged by the cursors.
 * Every change can be undone.
 */
class CompassOverlay(ctx: Context, view: ImageView?) : BaseOverlay(ctx, view) {

    /** Receives the measured values: [length] of the path (or perimeter) in metres, [area] in m². */
    class MeasureListener {
        var length: Double = 0.0
        var area: Double = 0.0
    }

    /**
     * Changed by the commands. selectedIndex and dragIndex are indices into this list.
     */
    val trackPoints = ArrayList<GeoPoint>()

    var routeType: Track.RouteType = Track.RouteType.PATH
        private set

    private val history = UndoHistory(ctx.getString(R.string.undo), ctx.getString(R.string.redo))

    /**
     * Stays null until attachListener is called; until then, redraws and route-type reports do
     * nothing.
     */
    private var provider: MapViewProvider? = null
    private var redrawEnabled = true

    /**
     * -1 means no point. selectedIndex is the highlighted point; dragIndex is the point drawn at
     * dragX/dragY while a finger holds it.
     */
    private var selectedIndex = -1
    private var dragIndex = -1
    private var dragX = 0f
    private var dragY = 0f

    private val density = ctx.resources.displayMetrics.density
    /**
     * A point counts as hit when the touch is within this distance on both axes, i.e. inside a
     * square and not a circle.
     */
    private val touchRadius = 24f * density
    private val calc = GeoCalculator()
    private val markerRenderer = MarkerRenderer(ctx)
    private val sp = ScreenPoint()
    private val path = Path()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#ffe53935")
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#40e53935")
    }

    init {
        // Registers this overlay under id 26.
        setOverlayId(26)
    }

    fun attachListener(p: MapViewProvider) {
        provider = p
    }

    fun getHistory(): UndoHistory = history

    fun canUndo() = history.canUndo()

    fun canRedo() = history.canRedo()

    fun undo(): Boolean = history.undo()

    fun redo(): Boolean = history.redo()

    /** Off while many points are added at once; turning it on redraws. */
    fun setRedrawEnabled(enabled: Boolean) {
        redrawEnabled = enabled
        // Turning redrawing back on redraws at once, so the points added while it was off appear.
        if (enabled) redraw()
    }

    /** The point the cursors move: the selected one, else the last; null without points. */
    fun getTrackOverlay(): GeoPoint? = trackPoints.getOrNull(selectedIndex) ?: trackPoints.lastOrNull()

    override fun getName(ctx: Context): String =
        ctx.getString(if (routeType == Track.RouteType.AREA) R.string.measure_area else R.string.measure_path)

    fun updateMeasurement(l: MeasureListener) {
        var length = 0.0
        // Sums the segment lengths in list order. In area mode with more than two points, the
        // closing last-to-first segment is added so the length is the perimeter. With two points
        // in area mode, only the single segment counts and the area is 0.
        for (i in 1 until trackPoints.size) length += calc.distance(trackPoints[i - 1], trackPoints[i])
        if (routeType == Track.RouteType.AREA && trackPoints.size > 2) {
            length += calc.distance(trackPoints.last(), trackPoints.first())
            l.area = sphericalArea(trackPoints)
        } else {
            l.area = 0.0
        }
        l.length = length
    }

    fun addPoint(mapView: MapViewController, gp: GeoPoint) {
        // Stores a copy, so later changes to the caller's object do not move the stored point.
        history.execute(AddPointCommand(GeoPoint(gp)))
    }

    /** A tap adds a point there, or selects (or unselects) the point under it. */
    fun onTap(x: Float, y: Float, mapView: MapViewController): Boolean {
        val hit = hitIndex(x, y, mapView)
        if (hit != -1) {
            // A tap on the already selected point clears the selection; a tap on any other point
            // selects that point.
            selectedIndex = if (hit == selectedIndex) -1 else hit
            redraw()
            return true
        }
        // When the screen position maps to no geographic point, the tap is not consumed and
        // nothing is added.
        val gp = mapView.screenToMap(x, y, GeoPoint()) ?: return false
        addPoint(mapView, gp.normalize())
        return true
    }

    /** A finger down on a point grabs it for dragging. */
    fun onGestureEvent(e: MotionEvent, mapView: MapViewController): Boolean {
        // Only a finger going down can grab a point; all other actions are left to onTouchEvent.
        if (e.actionMasked != MotionEvent.ACTION_DOWN) return false
        return onTouchDown(e.x, e.y, mapView)
    }

    override fun onTouchDown(x: Float, y: Float, mapView: MapViewController): Boolean {
        val hit = hitIndex(x, y, mapView)
        if (hit == -1) return false
        // A hit both selects the point and grabs it, and records the finger position so draw puts
        // the point under the finger.
        dragIndex = hit
        selectedIndex = hit
        dragX = x
        dragY = y
        dragMode = true
        moveSelectedTo(mapView, x.toInt(), y.toInt())
        return true
    }

    /** Moves a grabbed point with the finger and drops it where the finger lifts. */
    override fun onTouchEvent(event: MotionEvent, mapView: MapViewController): Boolean {
        // A down event goes through the same grab path as onGestureEvent.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) return onTouchDown(event.x, event.y, mapView)
        // With no point grabbed, the event is not consumed.
        if (dragIndex == -1) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                dragX = event.x
                dragY = event.y
                moveSelectedTo(mapView, dragX.toInt(), dragY.toInt())
                // Only the drawn position follows the finger; the list is unchanged until release,
                // so a whole drag is a single undo step.
                mapView.invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // The index is kept before the drag state is cleared, because the move command
                // needs it.
                val idx = dragIndex
                dragIndex = -1
                dragMode = false
                // When the release position maps to no geographic point, the drag ends with
                // nothing recorded.
                mapView.screenToMap(event.x, event.y, GeoPoint())?.let {
                    history.execute(MovePointCommand(idx, it.normalize()))
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // Because the list was never changed, the point simply snaps back to its stored
                // place.
                dragIndex = -1
                dragMode = false
                mapView.invalidate()
            }
        }
        return true
    }

    /** Moves the cursor point by [dx], [dy] screen pixels. */
    fun pan(mapView: MapViewController, dx: Float, dy: Float) {
        val pt = getTrackOverlay() ?: return
        val idx = trackPoints.indexOf(pt)
        mapView.projectPoint(pt, sp)
        // Projects the point to the screen, offsets it by the pixel deltas and maps the result
        // back, so each nudge is its own undoable move.
        mapView.screenToMap(sp.x + dx, sp.y + dy, GeoPoint())?.let {
            history.execute(MovePointCommand(idx, it.normalize()))
        }
    }

    /** Switches between path and area as an undoable change. */
    fun setRouteType(mapView: MapViewController, type: Track.RouteType) {
        // Choosing the type already in use records no undo step.
        if (type != routeType) history.execute(RouteTypeCommand(type))
    }

    /** Switches between path and area without an undo step. */
    fun changeRouteType(type: Track.RouteType) {
        // Used directly by the command, which is what keeps undo working without recursion.
        routeType = type
        redraw()
    }

    override fun draw(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        if (trackPoints.isEmpty()) return
        path.reset()
        trackPoints.forEachIndexed { i, p ->
            projectToScreen(mapView, p, matrix, sp)
            // The grabbed point is drawn at the finger, not at its stored position.
            if (i == dragIndex) sp.set(dragX, dragY)
            if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
        }
        // Only an area with more than two points is closed and filled; the outline is then drawn
        // over the fill.
        if (routeType == Track.RouteType.AREA && trackPoints.size > 2) {
            path.close()
            c.drawPath(path, fillPaint)
        }
        c.drawPath(path, linePaint)
        // Markers are drawn last so they sit on top of the line; the selected index is drawn
        // highlighted.
        trackPoints.forEachIndexed { i, p ->
            projectToScreen(mapView, p, matrix, sp)
            if (i == dragIndex) sp.set(dragX, dragY)
            markerRenderer.draw(c, sp.x, sp.y, i == selectedIndex)
        }
    }

    private fun hitIndex(x: Float, y: Float, mapView: MapViewController): Int {
        var best = -1
        // Uses the larger of the two axis offsets as the distance. Because the test is <=, among
        // equally near points the later one wins, so stacked points pick the last added.
        var bestD = touchRadius
        trackPoints.forEachIndexed { i, p ->
            mapView.projectPoint(p, sp)
            val d = maxOf(abs(sp.x - x), abs(sp.y - y))
            if (d <= bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    private fun redraw() {
        // Does nothing while redrawing is paused or while no provider or map view is present.
        if (redrawEnabled) provider?.getMapView()?.recycle()
    }

    private inner class AddPointCommand(private val point: GeoPoint) : MapCommand() {
        override fun execute() {
            trackPoints.add(point)
            // The selection is cleared because adding or removing a point can shift the index it
            // refers to.
            selectedIndex = -1
            redraw()
        }

        override fun undo() {
            // Removes the first element equal to the stored point.
            trackPoints.remove(point)
            selectedIndex = -1
            redraw()
        }

        override fun getDescription(): String = context.getString(R.string.addPoint)
    }

    private inner class MovePointCommand(private val index: Int, private val to: GeoPoint) : MapCommand() {
        /**
         * Filled on every execute, so a redo records the position current at that moment. An index
         * out of range leaves it null, and undo then does nothing.
         */
        private var from: GeoPoint? = null

        override fun execute() {
            if (index !in trackPoints.indices) return
            from = trackPoints[index]
            trackPoints[index] = to
            selectedIndex = index
            redraw()
        }

        override fun undo() {
            val old = from ?: return
            trackPoints[index] = old
            redraw()
        }

        override fun getDescription(): String = context.getString(R.string.movePoint)
    }

    private inner class RouteTypeCommand(private val type: Track.RouteType) : MapCommand() {
        /**
         * Captured when the command is built, before execute changes the type.
         */
        private val previous = routeType

        /** The first run comes from the editor's own type buttons, so it is not reported back. */
        override fun execute() = changeRouteType(type)

        /**
         * Unlike execute, redo and undo also report the type to the provider so the editor's
         * controls follow.
         */
        override fun redo() = apply(type)

        override fun undo() = apply(previous)

        private fun apply(t: Track.RouteType) {
            changeRouteType(t)
            provider?.onRouteTypeChanged(t)
        }

        override fun getDescription(): String = context.getString(R.string.measure_type)
    }

    private companion object {
        /**
         * Sphere radius in metres used for the area.
         */
        const val EARTH_RADIUS = 6371008.8

        /** Area in m² of the polygon on the sphere (closed implicitly). */
        fun sphericalArea(points: List<GeoPoint>): Double {
            var sum = 0.0
            for (i in points.indices) {
                val a = points[i]
                // The modulo wraps the last point back to the first, which closes the polygon.
                val b = points[(i + 1) % points.size]
                // Each edge adds its longitude span in radians times (2 + sin of both latitudes).
                // The sum times R²/2 is the area; abs drops the sign that depends on the winding
                // direction.
                sum += Math.toRadians(b.longitude - a.longitude) *
                        (2 + sin(Math.toRadians(a.latitude)) + sin(Math.toRadians(b.latitude)))
            }
            return abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2.0)
        }
    }
}
