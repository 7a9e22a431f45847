/*
 * Gives metres and initial bearings between map points and Android locations; every overload
 * unpacks latitude and longitude into two private helpers that both read the result array of
 * GeoMath.inverse.
 */
package app.util

import android.location.Location
import geo.GeoPoint3

/**
 * Distance in metres and initial bearing in degrees (0 to 360) between points and locations.
 */
class GeoCalculator {

    fun distance(a: GeoPoint3, b: GeoPoint3) = dist(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(a: GeoPoint3, b: Location) = dist(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distanceBetween(a: GeoPoint3, b: Location) = distance(a, b)

    fun distanceBetween(a: Location, b: Location) = dist(a.latitude, a.longitude, b.latitude, b.longitude)

    fun bearing(from: Location, to: GeoPoint3) = brg(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearingTo(from: Location, to: GeoPoint3) = bearing(from, to)

    fun bearingBetween(from: Location, to: Location) = brg(from.latitude, from.longitude, to.latitude, to.longitude)

    private fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
        GeoMath.inverse(lat1, lon1, lat2, lon2)[0].toDouble()

    /**
     * The initial bearing comes back as -180 to 180; adding 360 and taking the remainder maps it
     * onto 0 to 360, e.g. -90 gives 270 and 45 stays 45.
     */
    private fun brg(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
        (GeoMath.inverse(lat1, lon1, lat2, lon2)[1].toDouble() + 360.0) % 360.0
}
