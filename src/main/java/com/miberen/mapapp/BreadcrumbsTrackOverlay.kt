/*
 * Loads the recorded track's points from the database on a background thread, appends further
 * points from location fixes flagged for recording, and draws each visible point as a filled dot.
 * The start symbol is drawn over the first point when it is in view. The points list is shared by
 * the loader thread, the location callback and drawing, so every access to it locks on the list.
 * setColor changes the dot colour, and the stroke width passed to setStrokeWidth becomes the dot
 * radius.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.routes.AppDatabase
import app.util.ErrorLogger
import drawing.DrawingContainer
import geo.BoundingBox
import geo.GeoPoint
import geo.LocationSource
import geo.ScreenPoint

/**
 * The recorded track shown as breadcrumbs: a dot for every recorded point instead of a line (the
 * live-track style "breadcrumbs"), with the start symbol at the first point.
 */
class BreadcrumbsTrackOverlay(ctx: Context, color: Int, density: Float, private val startSymbol: MapIconProvider.SymbolType) :
    AbstractTileOverlay(ctx) {

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }
    /**
     * Starts at 2.5 density-scaled pixels. setStrokeWidth replaces it with the raw width,
     * unscaled.
     */
    private var radius = 2.5f * density
    private val icons = MapIconProvider(ctx)
    private val points = ArrayList<GeoPoint>()
    /**
     * view and pt are reused on every draw instead of being allocated per frame: view holds the
     * visible box and pt the current screen position.
     */
    private val view = BoundingBox()
    private val pt = ScreenPoint()

    override fun loadTrackAsync() {
        // The data stays marked unloaded until the thread ends. The finally block marks it loaded
        // even when reading throws, so a failed read never leaves the overlay waiting.
        setDataLoaded(false)
        Thread {
            try {
                // A null result becomes an empty list, so a missing track just clears the points.
                val stored = AppDatabase.getInstance(getContext()).getTrackPoints(AppDatabase.LIVE_TRACK_ID).orEmpty()
                // Clearing and refilling under one lock means a draw never sees a half-replaced
                // list.
                synchronized(points) {
                    points.clear()
                    points.addAll(stored)
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            } finally {
                setDataLoaded(true)
            }
        }.start()
    }

    override fun onLocationUpdate(loc: Location, source: LocationSource, record: Boolean) {
        // Fixes are ignored unless the overlay accepts updates and the fix is marked for
        // recording.
        if (!acceptsLocationUpdates() || !record) return
        synchronized(points) { points.add(GeoPoint(loc.latitude, loc.longitude)) }
    }

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(view)
        synchronized(points) {
            for (p in points) {
                // Points outside the visible box are skipped before they are projected.
                if (!view.contains(p)) continue
                mapView.projectPoint(p, pt)
                c.drawCircle(pt.x, pt.y, radius, dot)
            }
            // Drawn after the dots so the symbol sits on top, and only when the first point lies
            // inside the visible box.
            if (isStartIconVisible()) points.firstOrNull()?.takeIf { view.contains(it) }?.let {
                mapView.projectPoint(it, pt)
                icons.getSymbolEntry(startSymbol).draw(c, pt)
            }
        }
    }

    override fun drawPlaceholderIcon(canvas: Canvas) {
        // Four dots on a rising diagonal. On a 100×100 canvas the step is 20, giving centres
        // (20,80), (40,60), (60,40) and (80,20).
        val step = canvas.width / 5f
        for (i in 1..4) canvas.drawCircle(i * step, canvas.height - i * canvas.height / 5f, radius, dot)
    }

    override fun cleanup() {
        synchronized(points) { points.clear() }
        super.cleanup()
    }

    override fun setColor(color: Int) {
        dot.color = color
    }

    override fun setStrokeWidth(width: Float) {
        radius = width
    }
}
