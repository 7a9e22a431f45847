/*
 * On each draw, projects the four corners of the visible box into the target system and takes
 * their minimum and maximum per axis. It then picks a round step from the larger extent and draws
 * each multiple of that step within the range as a line of constant easting or northing. Each line
 * is sampled in the projected system, converted back and projected to screen points, joined piece
 * by piece, and labelled with its value at its first point.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextMarker
import com.miberen.mapapp.ui.VAlign
import drawing.DrawingContainer
import geo.BoundingBox
import geo.ScreenPoint
import java.text.DecimalFormat
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A grid of constant easting and northing lines of a projected system ([srid]; -1 takes the app's
 * first default system), about six lines across the view, labelled with their values.
 */
class Proj4GridOverlay(ctx: Context, private val projection: CoordinateProjection, srid: Int) : MapLineOverlay(ctx) {

    /**
     * Falls back to 4326 when no default system is configured either.
     */
    private val srid = if (srid != -1) srid else MapAppSpecificsProvider.getInstance(ctx).getDefaultSrids().firstOrNull() ?: 4326
    private val box = BoundingBox()
    private val xy = DoubleArray(2)
    private val minXy = DoubleArray(2)
    private val maxXy = DoubleArray(2)
    private val a = ScreenPoint()
    private val b = ScreenPoint()
    private val label = TextMarker(ctx, null, baseSize * 4, colorAccent, colorBase, HAlign.RIGHT, VAlign.BOTTOM)
    private val format = DecimalFormat("#.#####")

    override fun getTitle(ctx: Context): String = projection.getLabel(ctx, srid)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarger: DrawingContainer.DrawTarget, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(box)
        minXy.fill(Double.MAX_VALUE)
        maxXy.fill(-Double.MAX_VALUE)
        // An UnsupportedOperationException from projectTo ends the whole draw, so a system the
        // projection cannot handle shows no grid.
        try {
            for (lat in doubleArrayOf(box.south, box.north)) for (lon in doubleArrayOf(box.west, box.east)) {
                projection.projectTo(srid, lon, lat, xy, false, true)
                for (i in 0..1) {
                    minXy[i] = min(minXy[i], xy[i])
                    maxXy[i] = max(maxXy[i], xy[i])
                }
            }
        } catch (e: UnsupportedOperationException) {
            return
        }
        // For example, extents of 12,000 by 8,000 units give 12,000/6 = 2,000, which is already a
        // round step, so lines fall at every 2,000.
        val step = niceStep(max(maxXy[0] - minXy[0], maxXy[1] - minXy[1]) / 6.0)
        // Zero or NaN extents give a step of 0, which would keep the loops below from ever
        // advancing.
        if (step <= 0.0) return
        for (axis in 0..1) {
            // Starts at the first multiple of the step at or above the minimum; for example, a
            // minimum of 3,250 with step 1,000 starts at 4,000.
            var v = ceil(minXy[axis] / step) * step
            while (v <= maxXy[axis]) {
                drawLine(c, mapView, axis, v)
                v += step
            }
        }
    }

    /** The line where coordinate [axis] (0 easting, 1 northing) equals [v], in 16 pieces; labelled at its start. */
    private fun drawLine(c: Canvas, mapView: MapViewController, axis: Int, v: Double) {
        val other = 1 - axis
        val from = minXy[other]
        val len = maxXy[other] - from
        for (i in 0..16) {
            xy[axis] = v
            xy[other] = from + len * i / 16.0
            // Overwrites xy in place with the converted point, which is why both entries are set
            // again on every pass.
            projection.projectTo(srid, xy[0], xy[1], xy, true)
            mapView.getProjectedPoint(xy[1], xy[0], b, false)
            if (i == 0) {
                label.setText(format.format(v))
                label.draw(c, b.x, b.y)
            } else {
                drawSegmentBetween(c, a, b, 0)
            }
            // Keeps this point as the start of the next segment.
            a.set(b.x, b.y)
        }
    }

    /** 1, 2 or 5 times a power of ten, at least [raw]. */
    private fun niceStep(raw: Double): Double {
        if (raw <= 0.0 || raw.isNaN()) return 0.0
        val pow = 10.0.pow(floor(log10(raw)))
        // For example, raw 340 gives pow 100 and candidates 100, 200, 500 and 1000, and the first
        // one at least 340 is 500.
        return doubleArrayOf(1.0, 2.0, 5.0, 10.0).map { it * pow }.first { it >= raw }
    }
}
