package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.util.GeoCalculator
import drawing.DrawingContainer
import geo.GeoPoint
import geo.ScreenPoint
import model.Track
import kotlin.math.abs
import kotlin.math.cos

/**
 * The measuring overlay (type 26): points set on the map form a path, or with [Track.RouteType.AREA]
 * a closed area; its length and area go to a [MeasureListener]. Every change can be undone and redone.
 */
class CompassOverlay(ctx: Context, points: List<GeoPoint>?) : DrawingContainer() {

    /** The measured values of the last [updateMeasurement]: length in metres, area in square metres. */
    class MeasureListener {
        var length = 0.0
        var area = 0.0
    }

    val trackPoints = ArrayList<GeoPoint>()
    var routeType = Track.RouteType.PATH
        private set

    private val undoStack = ArrayList<List<GeoPoint>>()
    private val redoStack = ArrayList<List<GeoPoint>>()
    private val geo = GeoCalculator()
    private val density = ctx.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(216, 27, 96)
        strokeWidth = 3f * density
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.argb(50, 216, 27, 96) }
    private val vertex = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val path = Path()
    private val pt = ScreenPoint()

    init {
        points?.let { trackPoints.addAll(it) }
    }

    private fun remember() {
        undoStack.add(ArrayList(trackPoints))
        redoStack.clear()
    }

    fun addPoint(mapView: MapViewController, p: GeoPoint) {
        remember()
        trackPoints.add(GeoPoint(p))
        mapView.invalidate()
    }

    /** Adds the point under the screen position [x], [y]; true as the tap is used. */
    fun onTap(x: Float, y: Float, mapView: MapViewController): Boolean {
        addPoint(mapView, mapView.screenToMap(x, y, GeoPoint()))
        return true
    }

    /** Moves the map by [dx], [dy] pixels, so the centre cross can be placed precisely. */
    fun pan(mapView: MapViewController, dx: Float, dy: Float) {
        val c = mapView.getProjectedPoint(mapView.getMapCenter().latitude, mapView.getMapCenter().longitude, ScreenPoint(), false)
        val target = mapView.screenToMap(c.x + dx, c.y + dy, GeoPoint())
        mapView.panTo(target.latitude, target.longitude)
    }

    fun canUndo() = undoStack.isNotEmpty()

    fun canRedo() = redoStack.isNotEmpty()

    fun undo(): Boolean {
        val prev = undoStack.removeLastOrNull() ?: return false
        redoStack.add(ArrayList(trackPoints))
        trackPoints.clear()
        trackPoints.addAll(prev)
        return true
    }

    fun redo(): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.add(ArrayList(trackPoints))
        trackPoints.clear()
        trackPoints.addAll(next)
        return true
    }

    fun changeRouteType(type: Track.RouteType) {
        routeType = type
    }

    fun setRouteType(mapView: MapViewController, type: Track.RouteType) {
        changeRouteType(type)
        mapView.invalidate()
    }

    fun updateMeasurement(out: MeasureListener) {
        var length = 0.0
        for (i in 1 until trackPoints.size) length += geo.distance(trackPoints[i - 1], trackPoints[i])
        if (routeType == Track.RouteType.AREA && trackPoints.size > 2) length += geo.distance(trackPoints.last(), trackPoints.first())
        out.length = length
        out.area = if (routeType == Track.RouteType.AREA) area() else 0.0
    }

    /** The enclosed area in square metres, on a local flat projection around the first point. */
    private fun area(): Double {
        if (trackPoints.size < 3) return 0.0
        val lat0 = Math.toRadians(trackPoints[0].latitude)
        val mPerDeg = 111_320.0
        var sum = 0.0
        for (i in trackPoints.indices) {
            val a = trackPoints[i]
            val b = trackPoints[(i + 1) % trackPoints.size]
            val ax = a.longitude * mPerDeg * cos(lat0)
            val bx = b.longitude * mPerDeg * cos(lat0)
            sum += ax * (b.latitude * mPerDeg) - bx * (a.latitude * mPerDeg)
        }
        return abs(sum) / 2.0
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        if (trackPoints.isEmpty()) return
        path.rewind()
        trackPoints.forEachIndexed { i, p ->
            mapView.projectPoint(p, pt)
            if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
        }
        if (routeType == Track.RouteType.AREA) {
            path.close()
            c.drawPath(path, fill)
        }
        c.drawPath(path, line)
        for (p in trackPoints) {
            mapView.projectPoint(p, pt)
            c.drawCircle(pt.x, pt.y, 4f * density, vertex)
            c.drawCircle(pt.x, pt.y, 4f * density, line)
        }
    }
}
