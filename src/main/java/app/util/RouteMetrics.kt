package app.util

import geo.BoundingBox
import geo.GeoPoint3
import java.util.Locale
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Lengths of point lists, coordinate text for files and URLs, and view fitting.
 */
class RouteMetrics {

    /** Whether the box around the segment p1-p2 overlaps [bounds], so the segment may be seen. */
    fun isSegmentVisible(p1: GeoPoint3, p2: GeoPoint3, bounds: BoundingBox): Boolean =
        max(p1.latitude, p2.latitude) >= bounds.south && min(p1.latitude, p2.latitude) <= bounds.north &&
            max(p1.longitude, p2.longitude) >= bounds.west && min(p1.longitude, p2.longitude) <= bounds.east

    object CoordFormatter {
        /** Degrees with 6 decimals and a dot, e.g. "-41.286460". */
        @JvmStatic
        fun formatCoordinate(degrees: Double): String = String.format(Locale.US, "%.6f", degrees)
    }

    companion object {
        private val calc = GeoMath.BearingCalculator()

        @JvmStatic
        fun format(degrees: Double) = CoordFormatter.formatCoordinate(degrees)

        @JvmStatic
        fun formatCoord(degrees: Double) = CoordFormatter.formatCoordinate(degrees)

        @JvmStatic
        fun formatCoordinate(degrees: Double) = CoordFormatter.formatCoordinate(degrees)

        /** Metres with one decimal and a dot, e.g. "12.5". */
        @JvmStatic
        fun formatElevation(metres: Number): String = String.format(Locale.US, "%.1f", metres.toDouble())

        /** A grid label: "174°", "36.5°". */
        @JvmStatic
        fun formatDegrees(degrees: Double): String {
            val rounded = MathUtil.round(degrees, 6)
            val text = if (rounded == floor(rounded)) rounded.toLong().toString() else rounded.toBigDecimal().stripTrailingZeros().toPlainString()
            return "$text°"
        }

        /** Metres between two points. */
        @JvmStatic
        fun distance(a: GeoPoint3, b: GeoPoint3) = calc.distance(a, b)

        /** Metres along the points in order; null or fewer than two points give 0. */
        @JvmStatic
        fun distance(points: List<GeoPoint3>?): Double {
            if (points == null) return 0.0
            var total = 0.0
            for (i in 1 until points.size) total += calc.distance(points[i - 1], points[i])
            return total
        }

        @JvmStatic
        fun totalDistance(points: List<GeoPoint3>?) = distance(points)

        @JvmStatic
        fun totalLength(points: List<GeoPoint3>?) = distance(points)

        @JvmStatic
        fun distanceOf(points: List<GeoPoint3>?) = distance(points)

        /** Clamps to [-90, 90]. */
        @JvmStatic
        fun normalizeLatitude(lat: Double) = lat.coerceIn(-90.0, 90.0)

        /** Wraps into [-180, 180). */
        @JvmStatic
        fun normalizeLongitude(lon: Double) = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

        /**
         * The highest Web-Mercator zoom level (256 px tiles, 0 to 21) at which [bbox] fits into
         * [width] x [height] pixels.
         */
        @JvmStatic
        fun zoomLevelToFit(bbox: BoundingBox, width: Int, height: Int): Int {
            fun mercY(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat.coerceIn(-85.0511, 85.0511)) / 2)) / (2 * PI)
            val lonFraction = (bbox.east - bbox.west) / 360.0
            val latFraction = mercY(bbox.north) - mercY(bbox.south)
            var zoom = 21
            while (zoom > 0) {
                val worldPx = 256.0 * (1 shl zoom)
                if (lonFraction * worldPx <= width && latFraction * worldPx <= height) break
                zoom--
            }
            return zoom
        }
    }
}
