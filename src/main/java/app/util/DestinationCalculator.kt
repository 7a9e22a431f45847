package app.util

import app.routing.model.DestinationPoint
import geo.GeoPoint
import geo.GeoPoint3
import kotlin.math.cos

/**
 * Points at a distance and bearing from a point, and projections of points onto route legs.
 */
class DestinationCalculator {

    private val bearings = GeoMath.BearingCalculator()

    /** The two points [distance] metres from [p]: [SidePoints.leftPoint] towards [bearing], [SidePoints.rightPoint] opposite. */
    fun calculate(p: GeoPoint3, distance: Double, bearing: Double): SidePoints =
        SidePoints(
            bearings.destination(p, distance, bearing, GeoPoint()),
            bearings.destination(p, distance, bearing + 180.0, GeoPoint()),
        )

    /**
     * Projects [point] onto the line from [prev] to [next] (a missing end stands for the point
     * itself) and gives the leg from the projected position to the end, or null when the point
     * lies more than [maxOffset] metres off the line or there is no leg.
     */
    fun projectOntoSegment(prev: GeoPoint3?, point: GeoPoint3, next: GeoPoint3?, maxOffset: Double): DestinationPoint? {
        val a = prev ?: point
        val b = next ?: point
        val cosLat = cos(Math.toRadians(point.latitude))
        val bx = (b.longitude - a.longitude) * cosLat
        val by = b.latitude - a.latitude
        val len2 = bx * bx + by * by
        if (len2 == 0.0) return null
        val px = (point.longitude - a.longitude) * cosLat
        val py = point.latitude - a.latitude
        val t = ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
        val foot = GeoPoint(a.latitude + by * t, a.longitude + bx * t / cosLat)
        if (distance(foot, point) > maxOffset) return null
        return DestinationPoint(foot, GeoPoint(b))
    }

    /** Metres between two points. */
    fun distance(from: GeoPoint3, to: GeoPoint3): Double = bearings.distance(from, to)

    class SidePoints(private val left: GeoPoint, private val right: GeoPoint) {
        fun leftPoint() = left
        fun rightPoint() = right
    }
}
