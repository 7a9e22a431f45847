package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.view.MotionEvent
import app.routes.RouteStore
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint

/**
 * The point-to-point route being followed (type 10): the points handed out by the tracking service
 * joined by a line, the current target point ringed, and a dashed line from the own position to it.
 */
class P2PRouteOverlay(ctx: Context, color: Int, lineWidth: Float) : RouteLineOverlay(ctx, color, lineWidth, null, true) {

    private val points = ArrayList<GeoPoint>()
    private var current: GeoPoint? = null
    private var location: Location? = null
    private val toTarget = newPaint(color).apply { pathEffect = DashPathEffect(floatArrayOf(lineWidth * 2, lineWidth * 2), 0f) }
    private val from = ScreenPoint()
    private val to = ScreenPoint()

    /** 0 while following points handed out live, 1 when stored routes ([routeIds]) are shown. */
    val mode: Int get() = if (routeIds.isEmpty()) 0 else 1

    /** The stored routes shown. */
    val routeIds: List<Long> get() = synchronized(lines) { lines.map { it.id }.filter { it != -1L }.distinct() }

    /** The route last hit by [handleTouch], -1 for none. */
    var routeId = -1L
        private set

    /** Makes [p] the point headed for, appending it to the route when it is new; null clears it. */
    fun setCurrentPoint(p: GeoPoint?) {
        current = p
        if (p != null && points.none { it.latitude == p.latitude && it.longitude == p.longitude }) {
            points.add(GeoPoint(p))
            rebuild()
        }
    }

    /** Removes the points at the given positions of the route. */
    fun removePoints(positions: List<Long>) {
        positions.map { it.toInt() }.filter { it in points.indices }.sortedDescending().forEach { points.removeAt(it) }
        rebuild()
    }

    fun getPointCount() = points.size

    /** Shows the stored route [id] along [points]. */
    fun addRoute(id: Long, points: List<GeoPoint>) = addLine(id, points, getLineColor())

    /** Shows the stored routes [ids] in place of the live points and gives their bounds; null when none is found. */
    fun fitToRouteIds(ids: LongArray): BoundingBox? {
        val store = RouteStore.getInstance(appContext)
        val color = getLineColor()
        val all = ArrayList<GeoPoint>()
        synchronized(lines) { lines.clear() }
        for (id in ids) {
            val route = store.loadRoute(id) ?: continue
            val line = route.contour?.takeIf { it.isNotEmpty() } ?: route.points
            addLine(id, line, color)
            all.addAll(line)
        }
        return if (all.isEmpty()) null else BoundingBox.fromPoints(all)
    }

    /** Shows [route] as the only line and gives its bounds; null for no points. */
    fun fitToPoints(route: List<GeoPoint>): BoundingBox? {
        synchronized(lines) { lines.clear() }
        points.clear()
        points.addAll(route)
        rebuild()
        return if (route.isEmpty()) null else BoundingBox.fromPoints(route)
    }

    fun updateLocation(loc: Location) {
        location = loc
    }

    /** Colours the line of the [index]th route shown. */
    fun setSegmentColor(index: Int, color: Int) = synchronized(lines) { lines.getOrNull(index)?.paint?.color = color }

    private fun rebuild() {
        val color = getLineColor()
        synchronized(lines) { lines.removeAll { it.id == -1L } }
        addLine(-1L, points, color)
    }

    override fun setLineWidth(width: Float) {
        super.setLineWidth(width)
        toTarget.strokeWidth = width
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        super.drawOverlay(c, mapView, drawTarget, matrix)
        val target = current ?: return
        mapView.projectPoint(target, to)
        c.drawCircle(to.x, to.y, toTarget.strokeWidth * 3, toTarget)
        location?.let {
            mapView.projectLocation(it, from)
            c.drawLine(from.x, from.y, to.x, to.y, toTarget)
        }
    }

    /** Takes the stored routes [ids] off the overlay. */
    fun removeRoutes(ids: List<Long>) {
        synchronized(lines) { lines.removeAll { it.id in ids } }
    }

    /** True when [e] is on a drawn route; [routeId] then tells which. */
    fun handleTouch(e: MotionEvent): Boolean {
        val hit = if (isEnabled()) lineAt(e.x, e.y) else null
        routeId = hit?.id ?: -1L
        return hit != null
    }
}
