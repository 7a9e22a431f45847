package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import drawing.DrawingContainer
import geo.GeoPoint
import overlay.RouteOverlay

/** Highlights a part of a route (e.g. the stretch of one instruction) over a route preview. */
class RouteDebugOverlay(ctx: Context) : DrawingContainer() {

    private val segment = RouteOverlay(ctx, -1L)
    private var routeOverlay: DrawingContainer? = null

    fun setSegment(points: List<GeoPoint>) {
        segment.setPoints(points)
    }

    /** An overlay drawn under the segment, e.g. the instruction's outline; null removes it. */
    fun setRouteOverlay(overlay: DrawingContainer?) {
        routeOverlay = overlay
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        routeOverlay?.draw(c, mapView, drawTarget, matrix)
        segment.draw(c, mapView, drawTarget, matrix)
    }
}
