/*
 * Precomputes from the ellipsoid's semi-major axis and flattening the third flattening n, the
 * eccentricity, a scaled radius and three coefficient triples; forward and inverse then only
 * evaluate short series and keep no state between calls. forward goes from geodetic latitude to
 * the conformal latitude, maps it with the longitude offset to xi and eta, corrects them with
 * alpha and scales by k0 times the radius; inverse undoes each step with beta and delta. Both
 * write into the caller's array, which needs at least two elements, and return it.
 */
package app.util

import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Transverse Mercator on an ellipsoid (Krüger series to n³, sub-millimetre within a UTM zone):
 * geodetic degrees to easting/northing in metres and back. UTM, NZTM2000 and the other TM grids
 * differ only in their parameters.
 */
class TransverseMercator(
    a: Double,
    f: Double,
    private val lon0: Double,
    private val k0: Double,
    private val falseEasting: Double,
    private val falseNorthing: Double,
    lat0: Double = 0.0,
) {
    private val e: Double
    private val scaledA: Double
    private val alpha: DoubleArray
    private val beta: DoubleArray
    private val delta: DoubleArray
    /**
     * Metres from the equator to lat0 along the central meridian, subtracted in forward so that
     * lat0 gets falseNorthing; 0 when lat0 is 0.
     */
    private val northingOfOrigin: Double

    init {
        val n = f / (2 - f)
        val n2 = n * n
        val n3 = n2 * n
        // Eccentricity from n, since e² = 4n/(1+n)².
        e = 2 * sqrt(n) / (1 + n)
        // Radius by which xi, an angle, becomes a distance along the meridian.
        scaledA = a / (1 + n) * (1 + n2 / 4 + n2 * n2 / 64)
        alpha = doubleArrayOf(n / 2 - 2 * n2 / 3 + 5 * n3 / 16, 13 * n2 / 48 - 3 * n3 / 5, 61 * n3 / 240)
        beta = doubleArrayOf(n / 2 - 2 * n2 / 3 + 37 * n3 / 96, n2 / 48 + n3 / 15, 17 * n3 / 480)
        delta = doubleArrayOf(2 * n - 2 * n2 / 3 - 2 * n3, 7 * n2 / 3 - 8 * n3 / 5, 56 * n3 / 15)
        northingOfOrigin = if (lat0 == 0.0) 0.0 else k0 * scaledA * xiPrime(Math.toRadians(lat0), 0.0)
    }

    /**
     * Returns the tangent of the conformal latitude of phi in radians; 0 at the equator.
     */
    private fun conformalT(phi: Double): Double {
        val s = sin(phi)
        return sinh(atanh(s) - e * atanh(e * s))
    }

    private fun xiPrime(phi: Double, dLambda: Double): Double {
        var xi = atan2(conformalT(phi), cos(dLambda))
        val eta = atanh(sin(dLambda) / sqrt(1 + conformalT(phi).let { it * it }))
        val xi0 = xi
        for (j in 1..3) xi += alpha[j - 1] * sin(2 * j * xi0) * cosh(2 * j * eta)
        return xi
    }

    /** Writes easting to out[0] and northing to out[1]; [lon] may lie on either side of ±180. */
    fun forward(lat: Double, lon: Double, out: DoubleArray): DoubleArray {
        val phi = Math.toRadians(lat)
        var dLon = lon - lon0
        // Offsets past ±180 wrap: lon0 177 and lon -179 give -356, then 4.
        while (dLon > 180) dLon -= 360
        while (dLon < -180) dLon += 360
        val lambda = Math.toRadians(dLon)
        val t = conformalT(phi)
        val xiP = atan2(t, cos(lambda))
        val etaP = atanh(sin(lambda) / sqrt(1 + t * t))
        var xi = xiP
        var eta = etaP
        // Each term uses the uncorrected xiP and etaP, not the running sums.
        for (j in 1..3) {
            xi += alpha[j - 1] * sin(2 * j * xiP) * cosh(2 * j * etaP)
            eta += alpha[j - 1] * cos(2 * j * xiP) * sinh(2 * j * etaP)
        }
        out[0] = falseEasting + k0 * scaledA * eta
        out[1] = falseNorthing + k0 * scaledA * xi - northingOfOrigin
        return out
    }

    /** Writes latitude to out[0] and longitude to out[1] (degrees, longitude in -180..180). */
    fun inverse(easting: Double, northing: Double, out: DoubleArray): DoubleArray {
        val xi = (northing - falseNorthing + northingOfOrigin) / (k0 * scaledA)
        val eta = (easting - falseEasting) / (k0 * scaledA)
        var xiP = xi
        var etaP = eta
        for (j in 1..3) {
            xiP -= beta[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta)
            etaP -= beta[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta)
        }
        val chi = asin(sin(xiP) / cosh(etaP))
        var phi = chi
        for (j in 1..3) phi += delta[j - 1] * sin(2 * j * chi)
        // atan stays within ±90° of lon0; the wrap then maps lon0 177 plus 4, i.e. 181, to -179.
        var lon = lon0 + Math.toDegrees(atan(sinh(etaP) / cos(xiP)))
        if (lon > 180) lon -= 360
        if (lon < -180) lon += 360
        out[0] = Math.toDegrees(phi)
        out[1] = lon
        return out
    }

    companion object {
        const val WGS84_A = 6378137.0
        const val WGS84_F = 1 / 298.257223563
        const val GRS80_A = 6378137.0
        const val GRS80_F = 1 / 298.257222101
    }
}
