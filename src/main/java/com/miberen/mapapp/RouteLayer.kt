package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.preference.PreferenceManager
import app.routes.RouteStore
import drawing.DrawingContainer
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint

/** Stored routes drawn as lines in the route colour of the settings. */
open class RouteLayer(protected val ctx: Context) : DrawingContainer() {

    private val routes = LinkedHashMap<Long, List<GeoPoint>>()
    private val sp = ScreenPoint()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f * ctx.resources.displayMetrics.density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /** The bounds of [points], null for none. */
    fun boundsOf(points: List<GeoPoint>): BoundingBox? =
        if (points.isEmpty()) null else BoundingBox.fromPoints(points)

    /** Shows the stored routes [ids] and gives their bounds; null when none of them is found. */
    fun boundsOfRoutes(ids: LongArray): BoundingBox? {
        val store = RouteStore.getInstance(ctx)
        val all = ArrayList<GeoPoint>()
        for (id in ids) {
            val route = store.loadRoute(id) ?: continue
            val pts = route.contour?.takeIf { it.isNotEmpty() } ?: route.points
            routes[id] = pts
            all.addAll(pts)
        }
        return boundsOf(all)
    }

    /** The colour route [routeId] is drawn in. */
    open fun getLineColor(routeId: Long): Int =
        PreferenceManager.getDefaultSharedPreferences(ctx).getInt(PREF_ROUTE_COLOR, DEFAULT_COLOR)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        for ((id, pts) in routes) {
            if (pts.size < 2) continue
            path.reset()
            pts.forEachIndexed { i, p ->
                mapView.projectPoint(p, sp)
                if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
            }
            paint.color = getLineColor(id)
            c.drawPath(path, paint)
        }
    }

    companion object {
        private const val PREF_ROUTE_COLOR = "pref_route_style_color"
        private const val DEFAULT_COLOR = 0xCC7B1FA2.toInt()

        /** A new route layer for one map view. */
        fun getInstance(ctx: Context): RouteLayer = RouteLayer(ctx.applicationContext)
    }
}
