/*
 * Draws a UTM grid over the map in two layers: zone and band boundaries in latitude/longitude at
 * every zoom, zone labels only at zoom 4 and 5, and from zoom 6 a metric grid of intersection
 * markers with easting and northing labels. draw renders the boundaries first. It then scans a
 * rounded UTM easting/northing range that covers the view, draws a marker at each on-screen
 * intersection, and caches the first screen hit of each grid line in latLabels and lonLabels. The
 * label passes read those caches with a coarser step. Most geometry goes through shared scratch
 * fields (latLon, utmA, utmB, geoCenter, startPoint), so every helper call overwrites what the
 * previous one left there.
 */
package com.miberen.mapapp

import res.AppStrings
import drawing.DrawingContainer
import com.miberen.mapapp.MapLineOverlay as MapOverlay
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint as LatLon
import geo.ScreenPoint
import app.util.ArrowRenderer
import app.util.LazyPool
import app.util.MathUtil
import app.util.UtmCoordinate
import app.util.UtmProjection
import app.util.logMe
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.MultilineLabel
import com.miberen.mapapp.ui.TextMarker
import com.miberen.mapapp.ui.VAlign
import app.util.ColorUtil
import res.DimenRes
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import java.text.DecimalFormat
import kotlin.math.pow
import kotlin.math.sin

/**
 * Draws a geographical grid overlay on the map view.
 */
class GridOverlayLayer(ctx: Context) : MapOverlay(ctx) {

    companion object {

        /**
         * Pattern "0" prints coordinates as whole numbers with no grouping or decimals, so an
         * easting of 500000.0 is shown as 500000.
         */
        private val coordFormat = DecimalFormat("0")
    }

    private val utmProjection = UtmProjection()

    private val geoPoint = LatLon()
    /**
     * Scratch pair: zoneBounds writes a band's southern latitude at index 0 and its northern
     * latitude at index 1; in draw it instead carries the latitude and longitude handed to
     * LabelCacheEntry.update.
     */
    private val latLon = DoubleArray(2)
    private val segmentRect = RectF()
    private val clipRect = Rect()
    private val mapViewRect = RectF()

    /**
     * Northern and southern ends of the band table; ordinary zone meridians are drawn between
     * them.
     */
    private val bandMax: Double = UtmProjection.constants.bandValues().last()
    private val bandMin: Double = UtmProjection.constants.bandValues()[0]

    private val utmA = UtmCoordinate()
    private val utmB = UtmCoordinate()
    private val utmRef = UtmCoordinate()
    private val visibleBox = BoundingBox()
    private val utmBox = BoundingBox()
    private val scanBox = BoundingBox()
    private val screenPoint = ScreenPoint()
    private val geoCenter = GeoPoint()
    private val rotationMatrix = Matrix()
    private val tmpFloats1 = FloatArray(2)
    private val tmpFloats2 = FloatArray(2)

    private val arrowRenderer = ArrowRenderer()

    private val zoneMarker: TextMarker = TextMarker(
        ctx,
        null,
        baseSize,
        colorAccent, colorBase
    )
    private val cornerMarker: TextMarker =
        TextMarker(ctx, null, ctx.resources.getDimension(DimenRes.cornerLabelTextSize), Color.WHITE, Color.parseColor("#cc33cc33"), HAlign.RIGHT, VAlign.BOTTOM)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#cc000000")
    }

    private val niceFactors = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Holds where a grid line first hit the screen as a UTM and a lat/lon coordinate; the label
     * passes later change utm in place to reach a neighbouring point.
     */
    private class LabelCacheEntry {
        val utm = UtmCoordinate()
        val geo = GeoPoint()
        private val screen = ScreenPoint()

        fun update(utmCoord: UtmCoordinate, latLon: DoubleArray, pf: ScreenPoint) {
            utm.copyFrom(utmCoord)
            geo.set(latLon[0], latLon[1])
            screen.copyFrom(pf)
        }
    }

    /**
     * Entries are recycled: the pool is reset once per frame in draw before the caches are
     * refilled, so no entry should be kept across frames.
     */
    private val labelPool = LazyPool { LabelCacheEntry() }

    // Grid label caches (screen-space, built per frame)
    private val latLabels = HashMap<Double, LabelCacheEntry>()
    private val lonLabels = HashMap<Double, LabelCacheEntry>()

    // Shared color index: easting → gridIdx at minor-line spacing (vertical lines only).
    private val colorIndexCache = HashMap<Double, Int>()

    override fun getDescription(ctx: Context): String = ctx.getString(AppStrings.gridOverlayDescription)

    private val edgeMargin: Float = ctx.resources.getDimension(MapAppDimenIds.gridLabelEdgeMargin)

    private val minLeft = ctx.resources.getDimension(MapAppDimenIds.gridLabelMinX)
    private val minTop = ctx.resources.getDimension(MapAppDimenIds.gridLabelMinY)

    init {
        labelMaxWidth = ctx.resources.getDimension(MapAppDimenIds.gridLabelMaxWidth)
    }

    /**
     * Keeps the zone, easting and northing labels scaled with the overlay's base size.
     */
    override fun setBaseSize(value: Float) {
            super.setBaseSize(value)
            zoneMarker.setScale(value)
            lonMarker.setScale(value)
            latMarker.setScale(value)
        }

    // Marker radii indexed by marker level
    private val markerRadii = floatArrayOf(
        ctx.resources.getDimension(DimenRes.markerRadiusLarge),
        ctx.resources.getDimension(MapAppDimenIds.gridMarkerRadiusMedium),
        ctx.resources.getDimension(MapAppDimenIds.gridMarkerRadiusSmall),
        ctx.resources.getDimension(MapAppDimenIds.gridMarkerRadiusTiny)
    )

    private val lonMarker: TextMarker = TextMarker(
        ctx,
        null,
        baseSize,
        colorAccent, colorBase,
        HAlign.CENTER, VAlign.TOP
    )
    private val latMarker: TextMarker = TextMarker(
        ctx,
        null,
        baseSize,
        colorSecondary, colorTertiary,
        HAlign.RIGHT, VAlign.CENTER,
    )

    private val multilineLabel = MultilineLabel(
        ctx,
        null,
        ctx.resources.getDimension(DimenRes.labelTextSize),
        Color.BLACK,
        Color.parseColor("#33ffffff"),
        Layout.Alignment.ALIGN_CENTER,
        HAlign.CENTER,
        VAlign.BOTTOM,
        ctx.resources.getDimension(DimenRes.labelPadding)
    ).apply {
        setMaxWidth(ctx.resources.getDimension(MapAppDimenIds.gridLabelMaxWidth))
    }

    /**
     * Draws a ring at the level's radius in ringColor, then a disc of 66% of that radius on top,
     * e.g. radius 12 px gives a 7.92 px inner disc; level 0 uses the main colours, and all deeper
     * levels share the dim colours and differ only in radius.
     */
    private fun drawMarker(canvas: Canvas, point: ScreenPoint, level: Int) {
        val radius: Float
        val fillColor: Int
        val ringColor: Int
        when (level) {
            0 -> {
                radius = markerRadii[0]
                fillColor = colorMain
                ringColor = colorAlt
            }

            1 -> {
                radius = markerRadii[1]
                fillColor = colorDim
                ringColor = colorAlt2
            }

            else -> {
                radius = markerRadii[level]
                fillColor = colorDim
                ringColor = colorAlt2
            }
        }
        // The inner disc is painted second so that it covers the centre of the ring; fillPaint is
        // shared, so its colour is set again before each circle.
        fillPaint.color = ringColor
        canvas.drawCircle(point.x, point.y, radius, fillPaint)
        fillPaint.color = fillColor
        canvas.drawCircle(point.x, point.y, radius * 0.66f, fillPaint)
    }

    /**
     * Labels each visible zone/band cell with its zone number and band letter, e.g. "32V", at the
     * centre of the cell's projected rectangle.
     */
    private fun drawZoneLabels(canvas: Canvas, mapView: MapView, north: Double, south: Double, west: Double, east: Double) {
        for (i in 1..60) {
            // Zone i spans from lonForIndex(i) to lonForIndex(i + 1), six degrees wide; zone 31,
            // for example, runs from 0° to 6°.
            val label = i + 1
            val islLeft = lonForIndex(i)
            val islRight = lonForIndex(label)

            if (islRight > west && islLeft < east) {
                for (char in UtmProjection.constants.zoneLabels()) {
                    utmProjection.zoneBounds(char, latLon)
                    val top = latLon[1]
                    val bottom = latLon[0]

                    // Skips bands whose latitude range does not overlap the visible span from
                    // south to north.
                    if (!(bottom <= north && top >= south)) continue

                    var left = islLeft
                    var right = islRight

                    // Applies the standard UTM exceptions around Norway and Svalbard: in band V,
                    // zone 31 gives its eastern three degrees to zone 32; in band X, zones 31, 33,
                    // 35 and 37 are widened and zones 32, 34 and 36 carry no cell.
                    when (char) {
                        "V"
                            -> when (i) {
                                31 -> {
                                    right -= 3.0
                                }

                                32 -> {
                                    left -= 3.0
                                }
                            }

                        "X"
                            -> when (i) {
                                // break leaves the band loop, so no band after this one in
                                // zoneLabels order is labelled for these zones either.
                                32, 34, 36 -> break

                                33, 35 -> {
                                    left -= 3.0
                                    right += 3.0
                                }

                                37 -> {
                                    left -= 3.0
                                }

                                31 -> {
                                    right += 3.0
                                }
                            }

                    }

                    // The top-left and bottom-right corners go into startPoint and screenPoint;
                    // the label sits at the centre of their rectangle, which does not depend on
                    // the order of the corners.
                    mapView.getProjectedPoint(top, left, startPoint, true)
                    mapView.getProjectedPoint(bottom, right, screenPoint, true)
                    segmentRect.set(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y)

                    zoneMarker.setText("$i$char")
                    zoneMarker.draw(canvas, segmentRect.centerX(), segmentRect.centerY())
                }
            }
        }
    }

    /**
     * Draws zone meridians and band parallels in latitude/longitude; only meridians strictly
     * inside west..east are drawn, so one lying exactly on a view edge is skipped.
     */
    private fun drawGridLines(canvas: Canvas, mapView: MapView, north: Double, south: Double, west: Double, east: Double) {
        /*
         * We draw vertical lines.
         */
        for (i in 1 until 61) {
            val islLeft = lonForIndex(i)

            if (islLeft > west && islLeft < east) {
                // Zones 1, 30 and 60 draw their western meridian over the full -85° to 85° instead
                // of the band table's range.
                when (i) {
                    30, 1, 60
                        -> {
                        mapView.fitBounds(85.0, islLeft, -85.0, islLeft, startPoint, endPoint, true)
                        drawSegmentBetween(canvas, startPoint, endPoint, 0)
                    }

                    in 32..37 -> {
                        utmProjection.zoneBounds("X", latLon)
                        val islTop = latLon[1]
                        val islBottom = latLon[0]

                        if (i == 32) {
                            utmProjection.zoneBounds("V", latLon)
                            val iulTop = latLon[1]
                            val iulBottom = latLon[0]

                            mapView.fitBounds(islBottom, islLeft, iulTop, islLeft, startPoint, endPoint, false)
                            drawSegmentBetween(canvas, startPoint, endPoint, 0)

                            mapView.fitBounds(iulBottom, islLeft, bandMin, islLeft, startPoint, endPoint, false)
                            drawSegmentBetween(canvas, startPoint, endPoint, 0)

                            mapView.fitBounds(iulTop, islLeft - 3.0, iulBottom, islLeft - 3.0, startPoint, endPoint, false)
                            drawSegmentBetween(canvas, startPoint, endPoint, 0)

                            mapView.fitBounds(islTop, islLeft + 3.0, islBottom, islLeft + 3.0, startPoint, endPoint, false)
                            drawSegmentBetween(canvas, startPoint, endPoint, 0)
                        } else {
                            mapView.fitBounds(islBottom, islLeft, bandMin, islLeft, startPoint, endPoint, false)
                            drawSegmentBetween(canvas, startPoint, endPoint, 0)

                            if (i == 34 || i == 36) {
                                mapView.fitBounds(islTop, islLeft + 3.0, islBottom, islLeft + 3.0, startPoint, endPoint, false)
                                drawSegmentBetween(canvas, startPoint, endPoint, 0)
                            }
                        }

                    }

                    else -> {
                        mapView.fitBounds(bandMax, islLeft, bandMin, islLeft, startPoint, endPoint, true)
                        drawSegmentBetween(canvas, startPoint, endPoint, 0)
                    }
                }
            }
        }

        /*
         * Now draw the horizontal lines
         */
        val lonMin = Math.min(visibleBox.west, visibleBox.east)
        // The parallels span the visible longitudes in whichever order west and east come.
        val lonMax = Math.max(visibleBox.west, visibleBox.east)
        // Each band contributes its southern edge, and after the loop the northern edge of the
        // last band closes the grid, so n bands give up to n+1 parallels; again, only those
        // strictly between south and north are drawn.
        UtmProjection.constants.zoneLabels().forEach { char ->
            utmProjection.zoneBounds(char, latLon)
            val latLeft = latLon[0]

            if (latLeft > south && latLeft < north) {
                mapView.fitBounds(latLeft, lonMin, latLeft, lonMax, startPoint, endPoint, true)
                drawSegmentBetween(canvas, startPoint, endPoint, 0)
            }
        }
        utmProjection.zoneBounds(UtmProjection.constants.zoneLabels().last(), latLon)
        val latLeft = latLon[1]
        if (latLeft > south && latLeft < north) {
            mapView.fitBounds(latLeft, lonMin, latLeft, lonMax, startPoint, endPoint, true)
            drawSegmentBetween(canvas, startPoint, endPoint, 0)
        }
    }

    /*
     * Returns the position of the first step (10, 5, 2 × 10^n, from the highest
     * exponent down) that divides the value evenly, or -1 if none does.
     */
    private fun findStepIndex(d: Double, exp: Int): Int {
        // Counts candidate steps until one divides d. With exp 4 and d 3000, the steps 10000, 5000
        // and 2000 fail (indices 0–2) and 1000 divides it, so 3 is returned; lower indices mean
        // coarser, more significant lines.
        var result = 0

        for (mult in exp downTo 1) {
            for (step in lineStepFactors) {
                // The 10, 5, 2 order of lineStepFactors makes the index grow as the step shrinks
                // within each decade.
                if (d % (10.0.pow(mult - 1) * step) == 0.0) {
                    return result
                }
                result += 1
            }
        }
        return -1
    }

    /**
     * The step index of d, divided by numGridIdx and scaled by 3, goes to
     * ColorUtil.fractionToColor; draw uses the Int result as a marker level.
     */
    private fun colorIndexOf(d: Double, expMax: Int, numGridIdx: Int) =
        ColorUtil.fractionToColor(findStepIndex(d, expMax).toFloat() / numGridIdx * 3)

    /**
     * There are three candidate steps per decade, so the exponent difference times three counts
     * the step positions between two values; exponents 5 and 3 give 6.
     */
    private fun gridIndexDiff(d1: Double, d2: Double) = MathUtil.exponentOf(d1) * 3 - MathUtil.exponentOf(d2) * 3

    private val minGridSpacing = ctx.resources.getDimension(MapAppDimenIds.gridMinSpacing)

    init {
        // The label passes compute their steps from labelSpacing pixels, so labels are at least
        // the larger of the minimum grid spacing and seven label-text heights apart.
        labelSpacing = Math.max(minGridSpacing, 7 * ctx.resources.getDimension(DimenRes.labelTextSize))
    }

    /** Computes a "nice" easting step based on screen pixel density at the view center. */
    private fun computeLonSpacing(mapView: MapView, minPx: Float): Double {
        // Takes two screen points minPx apart across the view centre, converts both to UTM and
        // passes their easting difference to niceSpacing. The result is the distance that minPx
        // pixels cover at the centre, moved up to a 1-2-5 step.
        val half = minPx / 2f
        val cx = mapViewRect.centerX()
        val cy = mapViewRect.centerY()

        // Compute map coords of two points offset horizontally in screen space
        rotationMatrix.reset()
        // postRotate about the centre keeps the centre fixed and turns only the offsets, so the
        // two points follow the map's rotated horizontal axis.
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)
        tmpFloats1[0] = cx - half; tmpFloats1[1] = cy
        rotationMatrix.mapPoints(tmpFloats1)
        mapView.screenToMap(tmpFloats1[0], tmpFloats1[1], geoCenter)
        // Each conversion starts from a copy of utmRef, which draw sets from the map centre, so
        // these helpers need draw to have set utmRef first.
        utmA.copyFrom(utmRef)
        utmProjection.toUtm(geoCenter, utmA, true)

        tmpFloats2[0] = half + cx; tmpFloats2[1] = cy
        rotationMatrix.mapPoints(tmpFloats2)
        mapView.screenToMap(tmpFloats2[0], tmpFloats2[1], geoCenter)
        utmB.copyFrom(utmRef)
        utmProjection.toUtm(geoCenter, utmB, true)
        val deltaEasting = Math.abs(utmA.easting - utmB.easting)
        return niceSpacing(deltaEasting)
    }

    /** Computes a "nice" northing step based on screen pixel density at the view center. */
    private fun computeLatSpacing(mapView: MapView, minPx: Float): Double {
        // Same scheme as computeLonSpacing, with the two points above and below the centre and the
        // northing difference returned.
        val half = minPx / 2f
        val cx = mapViewRect.centerX()
        val cy = mapViewRect.centerY()

        // Compute map coords of two points offset vertically in screen space
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)
        tmpFloats1[0] = cx; tmpFloats1[1] = cy - half
        rotationMatrix.mapPoints(tmpFloats1)
        mapView.screenToMap(tmpFloats1[0], tmpFloats1[1], geoCenter)
        utmA.copyFrom(utmRef)
        utmProjection.toUtm(geoCenter, utmA, true)

        tmpFloats2[0] = cx; tmpFloats2[1] = half + cy
        rotationMatrix.mapPoints(tmpFloats2)
        mapView.screenToMap(tmpFloats2[0], tmpFloats2[1], geoCenter)
        utmB.copyFrom(utmRef)
        utmProjection.toUtm(geoCenter, utmB, true)
        val deltaNorthing = Math.abs(utmA.northing - utmB.northing)
        return niceSpacing(deltaNorthing)
    }

    /** Returns the first of 1, 2, 5 × 10^n (n derived from the value's exponent) that is greater than the value, or 1.0. */
    private fun niceSpacing(d: Double): Double {
        // Example, if exponentOf gives 2 for both 230 and 730: 230/100 = 2.3 keeps exp 2, the
        // candidates 100 and 200 fail, and 500 is returned. For 730, 7.3 ≥ 5 raises exp to 3 and
        // 1000 is returned. Exponents are clamped at 0, so no step is below 1.
        var exp = Math.max(0, MathUtil.exponentOf(d))
        if (exp == 0 && d >= 5.0 || d / 10.0.pow(exp) >= 5.0) {
            exp++
        }
        for (multiplier in niceFactors) {
            val candidate = 10.0.pow(exp) * multiplier
            if (d / candidate < 1.0) return candidate
        }
        return 1.0
    }

    // ── Grid Line Steps ─────────────────────────────────────────

    // subdiv step factors (order is important)
    private val lineStepFactors = doubleArrayOf(10.0, 5.0, 2.0)

    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: DrawingContainer.DrawTarget, matrix: Matrix?) {
        // geoCenter holds the map centre only until the corner conversions below reuse it, so the
        // centre is copied to locals here and its UTM form is taken before scanBox overwrites it.
        mapView.getMapCenter(geoCenter)
        val centerLon = geoCenter.longitude
        val centerLat = geoCenter.latitude

        mapView.getVisibleBoundingBox(visibleBox)

        val north = visibleBox.north
        val south = visibleBox.south
        val west = visibleBox.west
        val east = visibleBox.east

        val zl = mapView.zoomLevel

        // Boundaries are drawn at every zoom, zone labels only at 4–5, and the metric grid only
        // from 6 upward.
        drawGridLines(canvas, mapView, north, south, west, east)

        if (zl in 4..5) {
            drawZoneLabels(canvas, mapView, north, south, west, east)
        }

        // utmBox is filled from the centre coordinates and later merged into scanBox, so the scan
        // covers it as well as the view.
        utmProjection.boundsAround(centerLon, centerLat, utmBox)
        if (zl < 6) {
            return
        }

        // Per-frame reset: the label caches, the pool and the colour cache hold only this frame's
        // screen positions.
        latLabels.clear()
        lonLabels.clear()
        labelPool.reset()
        colorIndexCache.clear()
        val currentRot = mapView.mapRotation

        // Build screen-space grid, draw markers + cache labels in one pass
        mapView.setBounds(clipRect)
        mapViewRect.set(clipRect)
        try {
            // The centre's UTM coordinate becomes utmRef, which the spacing helpers copy before
            // each conversion.
            utmProjection.toUtm(geoCenter, utmA) // for utmRef
            utmRef.copyFrom(utmA) // for rotation computation

            scanBox.setFrom(visibleBox)
            scanBox.expandTo(utmBox)

            // In UTM the box is not axis-aligned, so all four corners are converted and the
            // minimum and maximum of their northings and eastings form the scan range.
            utmProjection.toUtm(scanBox.northWest(geoCenter), utmA, true)
            var iNorthing = utmA.northing
            var aNorthing = utmA.northing
            var iEasting = utmA.easting
            var aEasting = utmA.easting

            utmProjection.toUtm(scanBox.northEast(geoCenter), utmA, true)
            iNorthing = Math.min(iNorthing, utmA.northing)
            aNorthing = Math.max(aNorthing, utmA.northing)
            iEasting = Math.min(iEasting, utmA.easting)
            aEasting = Math.max(aEasting, utmA.easting)

            utmProjection.toUtm(scanBox.southWest(geoCenter), utmA, true)
            iNorthing = Math.min(iNorthing, utmA.northing)
            aNorthing = Math.max(aNorthing, utmA.northing)
            iEasting = Math.min(iEasting, utmA.easting)
            aEasting = Math.max(aEasting, utmA.easting)

            utmProjection.toUtm(scanBox.southEast(geoCenter), utmA, true)
            iNorthing = Math.min(iNorthing, utmA.northing)
            aNorthing = Math.max(aNorthing, utmA.northing)
            iEasting = Math.min(iEasting, utmA.easting)
            aEasting = Math.max(aEasting, utmA.easting)

            // Compute adaptive steps based on screen-pixel density
            val lonStep = computeLonSpacing(mapView, minGridSpacing)
            val latStep = computeLatSpacing(mapView, minGridSpacing)

            // Scan range: start at a grid-aligned northing, cover lower end (southern)
            var curNorthing = MathUtil.roundDownTo(iNorthing, latStep)
            // Rounds the range outward to whole steps. If the rounding snaps to step multiples and
            // latStep is 1000, a range of 5012345–5015600 scans rows from 5012000 up to, but not
            // including, 5016000.
            val aNorthingRounded = MathUtil.roundUpTo(aNorthing, latStep)
            val iEastingRounded = MathUtil.roundDownTo(iEasting, lonStep)
            val aEastingRounded = MathUtil.roundUpTo(aEasting, lonStep)

            // Color gradient exponents/ranges (derived from the step sizes)
            val latExpMax = MathUtil.exponentOf(aNorthing)
            val latGridIdx = gridIndexDiff(aNorthing, latStep)
            val lonExpMax = MathUtil.exponentOf(aEasting)
            val lonGridIdx = gridIndexDiff(Math.max(iEastingRounded, aEastingRounded), lonStep)

            // Rows go by northing and columns by easting; only intersections inside scanBox and
            // inside the view rectangle get a marker and a label-cache entry.
            while (curNorthing < aNorthingRounded) {
                val latColor = colorIndexOf(curNorthing, latExpMax, latGridIdx)
                var curEasting = iEastingRounded
                val latRound = isRoundLine(curNorthing)
                while (curEasting < aEastingRounded) {
                    // clip check
                    utmA.northing = curNorthing
                    utmA.easting = curEasting
                    utmProjection.toLatLon(utmA, geoPoint)
                    if (scanBox.contains(geoPoint)) {
                        mapView.resolveBounds(geoPoint, startPoint, true)
                        if (mapViewRect.contains(startPoint.x, startPoint.y)) {
                            val lonColor = colorIndexCache.getOrPut(curEasting) { colorIndexOf(curEasting, lonExpMax, lonGridIdx) }
                            // The finer of the two crossing lines sets the level, since higher
                            // levels draw smaller markers; a level-0 crossing of two
                            // 100000-multiples gets a rotated arrow instead of a disc.
                            val markerIdx = Math.max(latColor, lonColor)
                            if (latRound && isRoundLine(curEasting) && markerIdx == 0) {
                                arrowRenderer.draw(canvas, startPoint, markerRadii[0], currentRot, getPaint(0))
                            } else {
                                drawMarker(canvas, startPoint, markerIdx)
                            }
                            // Cache the first label position per grid line
                            latLon[0] = geoPoint.latitude
                            latLon[1] = geoPoint.longitude
                            // getOrPut keeps only the first hit. Because rows rise in northing and
                            // columns rise in easting, lonLabels keeps each easting's lowest
                            // on-screen northing and latLabels keeps each northing's lowest
                            // on-screen easting.
                            latLabels.getOrPut(curNorthing) { labelPool.obtain()?.apply { update(utmA, latLon, startPoint) }!! }
                            lonLabels.getOrPut(curEasting) { labelPool.obtain()?.apply { update(utmA, latLon, startPoint) }!! }
                        }
                    }
                    curEasting += lonStep
                }
                curNorthing += latStep
            }

            // compute extra width for rotated labels
            val rotationFactor = Math.abs(sin(2.0f * currentRot * (Math.PI / 180.0))).toFloat()

            // |sin 2θ| is 0 at 0° and 90° and 1 at 45°, so at a 45° map rotation the label offset
            // grows by 3 × baseSize.
            var tmpLblPosY = markerSize + baseSize * 3f * rotationFactor
            // The label step comes from labelSpacing, and labels are looked up by exact key in
            // lonLabels, so only eastings that were also scanned columns get a label; the range is
            // rounded inward here.
            val iterLonStep = computeLonSpacing(mapView, labelSpacing)
            // Easting labels
            var iterEaststing = MathUtil.roundUpTo(iEasting, iterLonStep)
            val lastEasting = MathUtil.roundDownTo(aEasting, iterLonStep)
            var highestTopY = Float.MAX_VALUE
            while (iterEaststing <= lastEasting) {
                // Moves the cached point one latStep south and lets fitBounds project the segment
                // to it; the label is drawn at the southern end, rotated with the map. The entry's
                // utm is changed in place.
                lonLabels.get(iterEaststing)?.let { entry ->
                    entry.utm.northing = entry.utm.northing - Math.abs(latStep)
                    utmProjection.toLatLon(entry.utm, geoPoint)
                    mapView.fitBounds(entry.geo.latitude, entry.geo.longitude, geoPoint.latitude, geoPoint.longitude, startPoint, endPoint, true)
                    lonMarker.setPositionY(tmpLblPosY)
                    lonMarker.setText(coordFormat.format(iterEaststing))
                    lonMarker.draw(canvas, endPoint.x, endPoint.y, mapView.mapRotation)
                    highestTopY = Math.min(highestTopY, endPoint.y)
                }
                iterEaststing += iterLonStep
            }

            // Northing labels start from labelOffset instead of markerSize, with the same rotation
            // allowance.
            tmpLblPosY = labelOffset + rotationFactor * (3f * baseSize)
            // Northing labels
            val iterLatStep = computeLatSpacing(mapView, labelSpacing)
            var iterNorthing = MathUtil.roundUpTo(iNorthing, iterLatStep)
            val lastNorthing = MathUtil.roundDownTo(aNorthing, iterLatStep)
            while (iterNorthing <= lastNorthing) {
                // Mirrors the easting labels: the cached point is moved one lonStep west and the
                // label is drawn at that end.
                latLabels.get(iterNorthing)?.let { entry ->
                    entry.utm.easting = entry.utm.easting - Math.abs(lonStep)
                    utmProjection.toLatLon(entry.utm, geoPoint)
                    mapView.fitBounds(entry.geo.latitude, entry.geo.longitude, geoPoint.latitude, geoPoint.longitude, startPoint, endPoint, true)
                    latMarker.setPositionY(tmpLblPosY)
                    latMarker.setText(coordFormat.format(iterNorthing))
                    latMarker.draw(canvas, endPoint.x, endPoint.y, mapView.mapRotation)
                }
                iterNorthing += iterLatStep
            }

            // utmA's zone last came from the computeLatSpacing conversion of a point near the view
            // centre. The label sits at scanBox's north-west corner, clamped to stay at least
            // minLeft/minTop from the left and top and edgeMargin from the right and bottom of the
            // view.
            cornerMarker.setText(utmA.getZoneId())
            mapView.getProjectedPoint(scanBox.north, scanBox.west, startPoint, true)
            startPoint.x = Math.min((mapView as View).width - edgeMargin, Math.max(minLeft, startPoint.x))
            startPoint.y = Math.min((mapView as View).height - edgeMargin, Math.max(minTop, startPoint.y))
            cornerMarker.draw(canvas, startPoint.x, startPoint.y)

        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException at any step ends the metric part for this frame and is
            // logged; the boundaries drawn earlier stay on the canvas.
            e.logMe()
        }
    }

    /**
     * Western longitude of a zone: 1 gives -180°, 31 gives 0°, 60 gives 174°.
     */
    private fun lonForIndex(label: Int) = (label - 1) * 6 - 180.0

    /**
     * True for multiples of 100000, which are 100 km lines in UTM's metre coordinates; used to
     * choose arrow markers.
     */
    private fun isRoundLine(d: Double) = d % 100000 == 0.0
}
