package com.miberen.mapapp.overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import com.miberen.mapapp.MapViewController
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextMarker
import com.miberen.mapapp.ui.VAlign
import drawing.DrawingContainer
import geo.BoundingBox
import geo.ScreenPoint
import location.search.PlaceResult

/**
 * Markers of search results and of places found in the cache-map index; the selected place is
 * drawn larger and named.
 */
class SearchResultsOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private val places = ArrayList<PlaceResult>()
    private var selected: PlaceResult? = null
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xE5, 0x39, 0x35) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * density
    }
    private val label = TextMarker(ctx, null, 13f * density, Color.WHITE, Color.argb(0xCC, 0x33, 0x33, 0x33), HAlign.CENTER, VAlign.TOP)
    private val bounds = BoundingBox()
    private val pt = ScreenPoint()

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.search_results_overlay)

    /** Shows [place] (added if new) as the selected result. */
    fun showPlace(place: PlaceResult) {
        synchronized(places) {
            if (places.none { it === place }) places.add(place)
            selected = place
        }
    }

    /** The result the info sheet is showing. */
    fun setSearchResult(place: PlaceResult?) {
        if (place == null) synchronized(places) { selected = null } else showPlace(place)
    }

    /** The place last hit by [handleTouch], null for none. */
    var placeResult: PlaceResult? = null
        private set

    /** True when [e] is on a result marker; [placeResult] then tells which. */
    fun handleTouch(e: MotionEvent): Boolean {
        val mapView = drawnOn
        val slop = 12f * density
        val sp = ScreenPoint()
        placeResult = if (!isEnabled() || mapView == null) null else synchronized(places) {
            places.lastOrNull {
                mapView.projectPoint(it, sp)
                Math.hypot((e.x - sp.x).toDouble(), (e.y - sp.y).toDouble()) <= slop
            }
        }
        return placeResult != null
    }

    /** Replaces the markers; null clears them. */
    fun setSearchResults(results: List<PlaceResult>?) {
        synchronized(places) {
            places.clear()
            results?.let { places.addAll(it) }
            selected = null
        }
    }

    fun addMapMarkerOverlays(results: List<PlaceResult>) {
        synchronized(places) { places.addAll(results) }
    }

    /** The view last drawn on; touches are tested against its projection. */
    private var drawnOn: MapViewController? = null

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        drawnOn = mapView
        mapView.getVisibleBoundingBox(bounds)
        synchronized(places) {
            for (p in places) if (p !== selected && bounds.contains(p)) marker(c, mapView, p, 6f * density)
            selected?.let {
                if (bounds.contains(it)) {
                    marker(c, mapView, it, 9f * density)
                    label.setText(it.label ?: it.name)
                    label.setPositionY(12f * density)
                    label.draw(c, pt.x, pt.y)
                }
            }
        }
    }

    private fun marker(c: Canvas, mapView: MapViewController, p: PlaceResult, radius: Float) {
        mapView.projectPoint(p, pt)
        c.drawCircle(pt.x, pt.y, radius, fill)
        c.drawCircle(pt.x, pt.y, radius, ring)
    }
}
