/*
 * Draws city name labels from a local SQLite table over the part of the map in view. Each draw
 * call first checks whether the zoom or the center has changed enough. If so, a background thread
 * queries up to 50 cities inside the visible bounding box and replaces the shared cities list. The
 * list is only touched while synchronized on itself, so a draw pass sees either the old set or the
 * new set in full. Draw then writes the city count and each label at its projected screen
 * position.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import app.util.ErrorLogger
import geo.BoundingBox
import geo.GeoPoint
import geo.ScreenPoint
import drawing.DrawingContainer
import res.DimenRes
import kotlin.math.abs

class CityLabelOverlay(ctx: Context) : DrawingContainer() {

    /**
     * One row read from the cities table.
     */
    private class CityEntry(val label: String, val lat: Double, val lon: Double)

    private val db: SQLiteDatabase = CitiesDatabase.getInstance(ctx.applicationContext).getDatabase()
    /**
     * Reused by every drawCity call, so each projection overwrites the previous one and must be
     * read before the next call.
     */
    private val tmpPoint = ScreenPoint()
    /**
     * Written by the loader thread and read by draw; every access goes through
     * synchronized(cities).
     */
    private val cities = ArrayList<CityEntry>()
    private val textPaint: Paint
    private val strokePaint: Paint

    /**
     * Starting at -1 makes the first updateCities call query unless the map reports a zoom of -1.
     */
    private var lastZoom = -1
    private var lastCenterLat: Double = 0.0
    private var lastCenterLon: Double = 0.0
    /**
     * At most one loader is kept; startQuery waits for the previous one to end before replacing
     * it.
     */
    private var loaderThread: Thread? = null

    private val bbox = BoundingBox()
    private val center = GeoPoint()

    init {
        val res = ctx.resources

        textPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            textSize = res.getDimension(DimenRes.labelTextSize)
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
        }

        // Copies textPaint so the outline has the same size, alignment and typeface; only the
        // stroke settings differ, and alpha 204 of 255 is about 80% opaque.
        strokePaint = Paint(textPaint).apply {
            strokeWidth = 1.0f
            style = Paint.Style.STROKE
            color = Color.WHITE
            alpha = 204
        }
    }

    private fun drawCity(canvas: Canvas, mapView: MapViewController, city: CityEntry) {
        mapView.getProjectedPoint(city.lat, city.lon, tmpPoint, true)
        canvas.drawText(city.label, tmpPoint.x.toFloat(), tmpPoint.y.toFloat(), textPaint)
        // Drawn second, so the white outline lies over the edges of the black fill.
        canvas.drawText(city.label, tmpPoint.x.toFloat(), tmpPoint.y.toFloat(), strokePaint)
    }

    private fun updateCities(mapView: MapViewController) {
        mapView.getMapCenter(center)
        val lat = center.latitude
        val lon = center.longitude
        val zoom = mapView.getZoomLevel()

        // reload only after a zoom change or a larger move in latitude or longitude
        if (lastZoom != zoom || abs(lat - lastCenterLat) > 0.2 || abs(lon - lastCenterLon) > 0.2) {
            // Example at the same zoom: the center moves from lat 48.10 to 48.25, a difference of
            // 0.15, so there is no reload; a move to 48.35 differs by 0.25 > 0.2 and reloads.
            mapView.getVisibleBoundingBox(bbox)
            startQuery(bbox)
            // The last values are stored when the query starts, not when it finishes, so the
            // following frames do not start another query for the same view.
            lastCenterLat = lat
            lastCenterLon = lon
            lastZoom = zoom
        }
    }

    private fun startQuery(bbox: BoundingBox) {
        val t = loaderThread
        if (t != null) {
            if (t.isAlive) {
                loaderThread?.interrupt()
                try {
                    // join waits until the old loader has ended, so two loaders never write cities
                    // at once.
                    loaderThread?.join()
                } catch (e: InterruptedException) {
                    ErrorLogger.logException(e)
                }
            }
        }

        loaderThread = Thread { queryCities(bbox, this) }
        loaderThread?.start()
    }

    private fun queryCities(bbox: BoundingBox, overlay: CityLabelOverlay) {
        val result = ArrayList<CityEntry>()
        val columns = arrayOf("label", "lat", "lon")

        val northWest = GeoPoint()
        bbox.getNorthWest(northWest)

        val southEast = GeoPoint()
        bbox.getSouthEast(southEast)

        // The order matches the four placeholders: north-west latitude is the upper latitude
        // bound, south-east latitude the lower, north-west longitude the lower longitude bound and
        // south-east longitude the upper.
        val selectionArgs = arrayOf(
            northWest.latitude.toString(),
            southEast.latitude.toString(),
            northWest.longitude.toString(),
            southEast.longitude.toString()
        )

        // The limit "50" caps the rows; there is no order clause, so which 50 rows come back is up
        // to the database.
        val c = overlay.db.query("cities", columns, "lat <=? AND lat >=? AND lon >=? AND lon <=?", selectionArgs, null, null, null, "50")
        c?.use {
            if (it.moveToFirst()) {
                do {
                    val label = c.getString(c.getColumnIndex("label"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    result.add(CityEntry(label, lat, lon))
                } while (it.moveToNext())
            }
        }
        // The list is swapped in one locked step, so draw never sees it half filled; the query
        // itself runs outside the lock.
        synchronized(overlay.cities) {
            overlay.cities.clear()
            overlay.cities.addAll(result)
        }
    }

    override fun getTitle(ctx: Context): String = "Cities DB"

    override fun draw(c: Canvas, mapView: MapViewController, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        updateCities(mapView)
        synchronized(cities) {
            // The count goes near the bottom left, so mapView must be a View. Example: with
            // textSize 30 and height 1000 it is drawn at (30, 910).
            c.drawText("#" + cities.size, textPaint.textSize, (mapView as View).height - (3 * textPaint.textSize), textPaint)
            if (cities.isEmpty()) {
                // Returning inside synchronized still releases the lock.
                return
            }

            cities.forEach {
                drawCity(c, mapView, it)
            }
        }
    }
}
