package app.util

import android.location.Location
import geo.GeoPoint
import geo.GeoPoint3
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Distances and bearings on the WGS84 ellipsoid (via [Location.distanceBetween]) and
 * destination points on a sphere of the mean earth radius.
 */
object GeoMath {

    const val EARTH_RADIUS = 6371008.8

    /** Initial and final bearing in degrees of the geodesic between two points. */
    class Bearings(private val initial: Double, private val final: Double) {
        fun getInitialBearing() = initial
        fun getFinalBearing() = final
        fun first() = initial
        fun second() = final
    }

    /** Metres, initial bearing and final bearing from (lat1, lon1) to (lat2, lon2). */
    @JvmStatic
    fun inverse(lat1: Double, lon1: Double, lat2: Double, lon2: Double): FloatArray {
        val results = FloatArray(3)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results
    }

    /** Moves [distance] metres from (lat, lon) along [bearing] degrees; the result goes into [out]. */
    @JvmStatic
    fun destination(lat: Double, lon: Double, distance: Double, bearing: Double, out: GeoPoint): GeoPoint {
        val d = distance / EARTH_RADIUS
        val brg = Math.toRadians(bearing)
        val phi1 = Math.toRadians(lat)
        val lambda1 = Math.toRadians(lon)
        val phi2 = asin(sin(phi1) * cos(d) + cos(phi1) * sin(d) * cos(brg))
        val lambda2 = lambda1 + atan2(sin(brg) * sin(d) * cos(phi1), cos(d) - sin(phi1) * sin(phi2))
        return out.set(Math.toDegrees(phi2), Math.toDegrees(lambda2)).normalize()
    }

    class BearingCalculator {

        fun distance(a: GeoPoint3, b: GeoPoint3): Double =
            inverse(a.latitude, a.longitude, b.latitude, b.longitude)[0].toDouble()

        fun bearing(a: GeoPoint3, b: GeoPoint3): Bearings = calculate(a, b)

        fun calculate(a: GeoPoint3, b: GeoPoint3): Bearings {
            val r = inverse(a.latitude, a.longitude, b.latitude, b.longitude)
            return Bearings(r[1].toDouble(), r[2].toDouble())
        }

        fun destination(start: GeoPoint3, distance: Double, bearing: Double, out: GeoPoint): GeoPoint =
            GeoMath.destination(start.latitude, start.longitude, distance, bearing, out)

        /** The point [distance] metres from (lat, lon) along [bearing] degrees, into [out]. */
        fun calculate(lat: Double, lon: Double, distance: Double, bearing: Double, out: GeoPoint): GeoPoint =
            GeoMath.destination(lat, lon, distance, bearing, out)
    }
}
