/*
 * Draws a latitude/longitude grid with degree labels over the map. Below the view's unique-tile
 * zoom level it draws only six fixed lines at ±85, 0 and ±180, 0, with labels. Otherwise it
 * measures how many degrees a fixed pixel span covers at the screen centre and rounds that to a
 * 1-2-5 step. It then draws every grid line in the clamped visible range, giving each line a
 * category from how coarse its value is, and places labels on a wider spacing. The scratch rect,
 * matrix, point arrays and GeoPoints are reused between draws, so the spacing helpers rely on rect
 * having been set earlier in the same draw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import app.util.ErrorLogger
import app.util.MathUtil
import app.util.RouteMetrics
import res.AppStrings
import drawing.DrawingContainer
import geo.GeoPoint
import res.DimenRes
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextMarker
import com.miberen.mapapp.ui.VAlign
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class GraticuleOverlay(ctx: Context) : MapLineOverlay(ctx) {

    /**
     * Divisors in millionths of a degree; findStepIndex scales them by a power of ten for each
     * magnitude and tests them in this order.
     */
    private val scaleSteps = intArrayOf(10000000, 5000000, 2000000)
    /**
     * Mantissas that niceRound tries, smallest first.
     */
    private val niceSteps = doubleArrayOf(1.0, 2.0, 5.0)

    private val textSize = ctx.resources.getDimension(DimenRes.grid_spacing)
    private val rect = Rect()
    private val matrix = Matrix()
    private val src = FloatArray(2)
    private val dst = FloatArray(2)
    private val gpA = GeoPoint()
    private val gpB = GeoPoint()
    private val gpTmp = GeoPoint()
    private val lonLabel = TextMarker(ctx, null, baseSize, colorAccent, colorBase, HAlign.CENTER, VAlign.TOP)
    private val latLabel = TextMarker(ctx, null, baseSize, colorSecondary, colorTertiary, HAlign.RIGHT, VAlign.CENTER)

    override fun getTitle(ctx: Context): String = ctx.getString(AppStrings.graticule)

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarger: DrawingContainer.DrawTarget, matrix: Matrix?) {
        // When zoomed out below the unique-tile level, only the fixed reference lines are drawn.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawMeridian(c, mapView, -85.0)
            drawMeridian(c, mapView, 0.0)
            drawMeridian(c, mapView, +85.0)
            drawParallel(c, mapView, -180.0)
            drawParallel(c, mapView, 0.0)
            drawParallel(c, mapView, +180.0)
        } else {
            // Fills lineStore with the visible box and rect with the view bounds; both spacing
            // measures read rect, so this must come before them.
            mapView.getVisibleBoundingBox(lineStore)
            mapView.setBounds(rect)
            mapView.getMapCenter(gpTmp)

            // Latitudes are clamped to ±85 and longitudes to ±180 before any stepping.
            val maxVisibleLat = min(lineStore.latNorth, 85.0)
            val minVisibleLat = max(lineStore.latSouth, -85.0)

            val minVisibleLon = max(lineStore.lonWest, -180.0)
            val maxVisibleLon = min(lineStore.lonEast, 180.0)

            val spaceLon = measureLonSpacing(mapView, textSize)
            val spaceLat = measureLatSpacing(mapView, textSize)

            // Grid bounds are widened outward to whole steps, then clamped again so no line falls
            // outside the world.
            val minViewLon = max(MathUtil.floorToStep(minVisibleLon, spaceLon), -180.0)
            val maxViewLon = min(MathUtil.ceilToStep(maxVisibleLon, spaceLon), 180.0)
            val minViewLat = max(MathUtil.floorToStep(minVisibleLat, spaceLat), -85.0)
            val maxViewLat = min(MathUtil.ceilToStep(maxVisibleLat, spaceLat), 85.0)

            // The larger absolute bound gives the starting magnitude that categoryForStep counts
            // down from.
            val lonStartsAt = max(abs(minViewLon), abs(maxViewLon))
            val latStartsAt = max(abs(minViewLat), abs(maxViewLat))

            val degStartE = MathUtil.magnitude(lonStartsAt)
            val degStartN = MathUtil.magnitude(latStartsAt)
            val degSpaceE = MathUtil.magnitude(spaceLon)
            val degSpaceN = MathUtil.magnitude(spaceLat)

            // Meridians span the visible latitude range whichever of north and south is larger.
            val minG = min(lineStore.latNorth, lineStore.latSouth)
            val maxG = max(lineStore.latNorth, lineStore.latSouth)

            // One meridian per longitude step; fitBounds writes the line's screen endpoints into
            // startPoint and endPoint, which drawSegmentBetween then uses with the category.
            var l = minViewLon
            while (l <= maxViewLon) {
                val cat = categoryForStep(l, degStartE, degSpaceE)
                mapView.fitBounds(minG, l, maxG, l, startPoint, endPoint, true)
                drawSegmentBetween(c, startPoint, endPoint, cat)
                l += spaceLon
            }


            val minF = min(lineStore.lonWest, lineStore.lonEast)
            val maxF = max(lineStore.lonWest, lineStore.lonEast)

            var l2 = minViewLat
            while (l2 <= maxViewLat) {
                val cat = categoryForStep(l2, degStartN, degSpaceN)
                ErrorLogger.log("easting step cat: $cat")
                mapView.fitBounds(l2, minF, l2, maxF, startPoint, endPoint, true)
                drawSegmentBetween(c, startPoint, endPoint, cat)
                l2 += spaceLat
            }

            val rot = mapView.mapRotation
            // Label size grows with |sin(2·rotation)|; at 0° or 90° it is markerSize, at 45° it is
            // markerSize + 3·baseSize.
            val sinY = abs(sin((2 * rot) * (PI / 180f))).toFloat()
            val labelSize = markerSize + sinY * (3 * baseSize)

            // Label spacing is measured over wideWidth rather than textSize, so labels can be
            // spaced apart from the lines.
            val labelSpaceLon = measureLonSpacing(mapView, wideWidth)
            val labelSpaceLat = measureLatSpacing(mapView, wideWidth)

            // The label range starts at the first step inside the view and runs one step past the
            // last.
            val labelMinLon = MathUtil.ceilToStep(minVisibleLon, labelSpaceLon)
            val labelMaxLon = MathUtil.floorToStep(maxVisibleLon, labelSpaceLon) + labelSpaceLon

            val labelMinLat = MathUtil.ceilToStep(minVisibleLat, labelSpaceLat)
            val labelMaxLat = MathUtil.floorToStep(maxVisibleLat, labelSpaceLat) + labelSpaceLat

            var tmp = labelMinLon
            while (tmp <= labelMaxLon) {
                // Each longitude label sits at the start point of a line running from -85° up to
                // the map centre's latitude.
                mapView.fitBounds(-85.0, tmp, gpTmp.latitude, tmp, startPoint, endPoint, true)
                lonLabel.setTextSize(labelSize)
                lonLabel.setText(RouteMetrics.formatDegrees(tmp))
                lonLabel.draw(c, startPoint.x, startPoint.y, rot)
                tmp += labelSpaceLon
            }

            var tmp2 = labelMinLat
            while (tmp2 <= labelMaxLat) {
                // Each latitude label sits at the start of a one-step segment beginning at the
                // western grid bound.
                mapView.fitBounds(tmp2, minViewLon, tmp2, minViewLon + labelSpaceLon, startPoint, endPoint, true)
                latLabel.setTextSize(narrowWidth)
                latLabel.setText(RouteMetrics.formatDegrees(tmp2))
                latLabel.draw(c, startPoint.x, startPoint.y, rot)
                tmp2 += labelSpaceLat
            }
        }
    }

    /**
     * Find the index for the steps.
     */
    private fun findStepIndex(dv: Double, degStart: Int, degEnd: Int): Int {
        // multiples of ten degrees
        if (isRoundDegree(dv)) return 0

        // work in millionths of a degree
        val i_dv = (dv * 1_000_000).toInt()

        // cnt counts every divisor tested. For each magnitude z from degStart down to degEnd,
        // every scaleSteps entry times 10^(z-1) is tried, and the index of the first one that
        // divides the value is returned. If none divides it, the total count is returned. E.g. z=1
        // tests 10°, 5° and 2° at indices 0-2, and z=0 tests 1°, 0.5° and 0.2° at indices 3-5.
        var cnt = 0
        for (z in degStart downTo degEnd){
            val mv2 = 10.0.pow(z - 1.0)
            for (s in scaleSteps.indices) {
                val doesDivideInto = (i_dv % (mv2 * scaleSteps[s]).toInt() == 0)
                if (doesDivideInto) {
                    return cnt
                }
                ++cnt
            }
        }
        return cnt
    }

    private fun categoryForStep(dv: Double, degStart: Int, degEnd: Int): Int {
        // Rounds the value to |degEnd| decimals, then maps its step index onto 0..3 by its share
        // of all indices. E.g. degStart 1 and degEnd -1 give 9 indices, so 5° (index 1) gets
        // round(0.33)=0 and 0.2° (index 5) gets round(1.67)=2.
        val v = MathUtil.roundDecimals(dv, abs(degEnd))

        val index = findStepIndex(v, degStart, degEnd)
        val max = ((abs(degStart - degEnd) + 1) * scaleSteps.size).toDouble()

        ErrorLogger.log("val: $v (${(v * 1_000_000).toInt()}), cat: $index , d  : $max")
        return (index / max * 3.0).roundToInt()
    }

    private fun measureLatSpacing(mapView: MapViewController, space: Float): Double {
        // Converts a vertical span of space pixels, centred on rect and rotated with the map, into
        // degrees of latitude, then rounds the result to a nice step.
        val HALF_GRID_SPACE_PX = space / 2f

        val cx = rect.centerX().toFloat()
        val cy = rect.centerY().toFloat()

        matrix.reset()
        // Rotating about the centre makes the sampled span follow the map's rotated axis instead
        // of the screen's.
        matrix.postRotate(mapView.mapRotation, cx, cy)

        src[0] = cx
        src[1] = cy - HALF_GRID_SPACE_PX

        matrix.mapPoints(src)
        mapView.screenToMap(src[0], src[1], gpA)

        dst[0] = cx
        dst[1] = cy + HALF_GRID_SPACE_PX

        matrix.mapPoints(dst)
        mapView.screenToMap(dst[0], dst[1], gpB)

        val s = abs(gpB.latitude - gpA.latitude)
        return niceRound(s)
    }

    private fun measureLonSpacing(mapView: MapViewController, space: Float): Double {
        // Same measure as for latitude, but the span is horizontal and the difference is taken in
        // longitude.
        val HALF_GRID_SPACE_PX = space / 2f

        val cx = rect.centerX().toFloat()
        val cy = rect.centerY().toFloat()

        matrix.reset()
        matrix.postRotate(mapView.mapRotation, cx, cy)

        src[0] = cx - HALF_GRID_SPACE_PX
        src[1] = cy

        matrix.mapPoints(src)
        mapView.screenToMap(src[0], src[1], gpA)

        dst[0] = cx + HALF_GRID_SPACE_PX
        dst[1] = cy

        matrix.mapPoints(dst)
        mapView.screenToMap(dst[0], dst[1], gpB)

        val s = abs(gpB.longitude - gpA.longitude)
        return niceRound(s)
    }

    private fun niceRound(deltaDegrees: Double): Double {
        // If magnitude gives -1 for 0.37, frac is 3.7, which is below 5, so 0.1, 0.2 and 0.5 are
        // tried and 0.5 is the first above 0.37. A frac of 5 or more raises the exponent, so the
        // next power of ten is chosen.
        var exp = MathUtil.magnitude(deltaDegrees)
        val frac = deltaDegrees / 10.0.pow(exp.toDouble())

        if (frac >= 5f) {
            exp += 1
        }

        for (step in niceSteps) {
            val candidate = step * 10.0.pow(exp.toDouble())
            val testValue = deltaDegrees / candidate
            if (testValue < 1) {
                return candidate
            }
        }
        return 1.0
    }

    private fun drawParallel(canvas: Canvas, mapView: MapViewController, parallel: Double) {
        mapView.fitBounds(-85.0, parallel, 85.0, parallel, startPoint, endPoint, true)
        drawSegmentBetween(canvas, startPoint, endPoint, 0)

        lonLabel.setTextSize(markerSize)
        lonLabel.setText(RouteMetrics.formatDegrees(parallel))
        lonLabel.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    private fun drawMeridian(canvas: Canvas, mapView: MapViewController, meridian: Double) {
        mapView.fitBounds(meridian, -180.0, meridian, 180.0, startPoint, endPoint, true)
        drawSegmentBetween(canvas, startPoint, endPoint, 0)

        latLabel.setTextSize(narrowWidth)
        latLabel.setText(RouteMetrics.formatDegrees(meridian))
        latLabel.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    private fun isRoundDegree(degreesDelta: Double): Boolean {
        // True for exact multiples of ten, negatives included: -20.0 % 10 is -0.0, which compares
        // equal to 0.0.
        val deg = degreesDelta % 10
        return deg == 0.0
    }

    override fun setBaseSize(baseSize: Float) {
        // Passes the new base size to both labels so their text scales along with the lines.
        super.setBaseSize(baseSize)
        lonLabel.setBaseSize(baseSize)
        latLabel.setBaseSize(baseSize)
    }
}
