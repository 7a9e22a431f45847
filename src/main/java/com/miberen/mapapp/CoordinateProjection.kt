/*
 * Holds a table of coordinate systems keyed by EPSG code and converts WGS84 longitude/latitude
 * into them. An optional Helmert datum shift runs first, and then an optional grid projection
 * (transverse Mercator or Lambert conformal conic) gives easting and northing. Each grid is built
 * by ensureLoaded on first use and cached in its Crs entry. The name and unit lookups read the
 * same table. The conversion methods are synchronized because they share one scratch array, and
 * one instance is shared through getInstance.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.TransverseMercator
import app.util.TransverseMercator.Companion.GRS80_A
import app.util.TransverseMercator.Companion.GRS80_F
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The coordinate reference systems the app shows coordinates in, by EPSG code: WGS84 positions
 * to another datum's latitude/longitude or to a projected grid (NZTM2000, UTM, British National
 * Grid, Lambert grids). Datum changes use the 7-parameter Helmert transformations EPSG lists.
 */
class CoordinateProjection private constructor() {

    /**
     * forward fills out with easting, northing. inverse fills out with latitude then longitude,
     * which is why projectTo swaps them.
     */
    private interface Grid {
        fun forward(lat: Double, lon: Double, out: DoubleArray): DoubleArray
        fun inverse(x: Double, y: Double, out: DoubleArray): DoubleArray
    }

    /**
     * unit is metres per grid unit: forward divides the metric result by it and inverse multiplies
     * the input back, so 1200/3937 yields US survey feet.
     */
    private class TmGrid(private val tm: TransverseMercator, private val unit: Double = 1.0) : Grid {
        override fun forward(lat: Double, lon: Double, out: DoubleArray) =
            tm.forward(lat, lon, out).also { it[0] /= unit; it[1] /= unit }

        override fun inverse(x: Double, y: Double, out: DoubleArray) = tm.inverse(x * unit, y * unit, out)
    }

    /** Lambert Conformal Conic with two standard parallels (EPSG method 9802). */
    private class LccGrid(
        private val a: Double, f: Double, lat1: Double, lat2: Double, lat0: Double,
        private val lon0: Double, private val fe: Double, private val fn: Double, private val unit: Double = 1.0,
    ) : Grid {
        /**
         * First eccentricity from the flattening, e = sqrt(f(2 − f)).
         */
        private val e = sqrt(f * (2 - f))
        private val n: Double
        private val bigF: Double
        private val rho0: Double

        init {
            val p1 = Math.toRadians(lat1)
            val p2 = Math.toRadians(lat2)
            val m1 = m(p1)
            val m2 = m(p2)
            // The cone constant n comes from the two standard parallels. bigF scales the cone, and
            // rho0 is the radius at the origin latitude, which anchors the false northing.
            n = (ln(m1) - ln(m2)) / (ln(t(p1)) - ln(t(p2)))
            bigF = m1 / (n * t(p1).pow(n))
            rho0 = a * bigF * t(Math.toRadians(lat0)).pow(n)
        }

        private fun m(phi: Double) = cos(phi) / sqrt(1 - e * e * sin(phi) * sin(phi))

        private fun t(phi: Double): Double {
            val es = e * sin(phi)
            return tan(PI / 4 - phi / 2) / ((1 - es) / (1 + es)).pow(e / 2)
        }

        override fun forward(lat: Double, lon: Double, out: DoubleArray): DoubleArray {
            // rho shrinks towards the cone's apex, and theta turns the longitude offset by n, so
            // easting grows with sin(theta) and northing falls with cos(theta).
            val rho = a * bigF * t(Math.toRadians(lat)).pow(n)
            val theta = n * Math.toRadians(lon - lon0)
            out[0] = (fe + rho * sin(theta)) / unit
            out[1] = (fn + rho0 - rho * cos(theta)) / unit
            return out
        }

        override fun inverse(x: Double, y: Double, out: DoubleArray): DoubleArray {
            val dx = x * unit - fe
            val dy = rho0 - (y * unit - fn)
            // rho takes the sign of n, as the inverse formula requires for cones that open the
            // other way.
            val rho = Math.copySign(sqrt(dx * dx + dy * dy), n)
            val t = (rho / (a * bigF)).pow(1 / n)
            val theta = atan2(dx, dy)
            // Starts from the spherical latitude and refines it a fixed six times, with no
            // convergence test.
            var phi = PI / 2 - 2 * atan(t)
            repeat(6) {
                val es = e * sin(phi)
                phi = PI / 2 - 2 * atan(t * ((1 - es) / (1 + es)).pow(e / 2))
            }
            out[0] = Math.toDegrees(phi)
            // Dividing theta by n undoes the cone's squeeze of the longitude offset.
            out[1] = Math.toDegrees(theta / n) + lon0
            return out
        }
    }

    /**
     * WGS84 to a local datum on another ellipsoid: the position-vector Helmert parameters of the
     * EPSG transformation from WGS84 (metres, arc-seconds, ppm).
     */
    private class Datum(
        private val a: Double, f: Double,
        private val tx: Double, private val ty: Double, private val tz: Double,
        rx: Double, ry: Double, rz: Double, ppm: Double,
    ) {
        private val e2 = f * (2 - f)
        /**
         * Arc-seconds become radians, and ppm becomes a scale factor; for example, 20.4894 ppm
         * gives s = 1.0000204894.
         */
        private val rx = Math.toRadians(rx / 3600)
        private val ry = Math.toRadians(ry / 3600)
        private val rz = Math.toRadians(rz / 3600)
        private val s = 1 + ppm * 1e-6

        fun fromWgs84(lat: Double, lon: Double, out: DoubleArray): DoubleArray {
            val wgsE2 = TransverseMercator.WGS84_F * (2 - TransverseMercator.WGS84_F)
            val phi = Math.toRadians(lat)
            val lam = Math.toRadians(lon)
            // Converts the latitude/longitude to geocentric X, Y, Z on the WGS84 ellipsoid at zero
            // height.
            val nu = TransverseMercator.WGS84_A / sqrt(1 - wgsE2 * sin(phi) * sin(phi))
            val x = nu * cos(phi) * cos(lam)
            val y = nu * cos(phi) * sin(lam)
            val z = nu * (1 - wgsE2) * sin(phi)
            // Applies the small-angle position-vector rotation, the scale and the translation.
            val x2 = tx + s * (x - rz * y + ry * z)
            val y2 = ty + s * (rz * x + y - rx * z)
            val z2 = tz + s * (-ry * x + rx * y + z)
            val p = sqrt(x2 * x2 + y2 * y2)
            // Recovers the latitude on the target ellipsoid with five fixed refinements. The
            // height is not returned.
            var phi2 = atan2(z2, p * (1 - e2))
            repeat(5) {
                val nu2 = a / sqrt(1 - e2 * sin(phi2) * sin(phi2))
                phi2 = atan2(z2 + e2 * nu2 * sin(phi2), p)
            }
            out[0] = Math.toDegrees(phi2)
            out[1] = Math.toDegrees(atan2(y2, x2))
            return out
        }
    }

    private class Crs(
        val code: Int,
        val shortName: String,
        val datumName: String,
        val areaName: String?,
        val unitLabel: String,
        val datum: Datum? = null,
        val gridFactory: (() -> Grid)? = null,
    ) {
        /**
         * A system without a grid factory gives latitude/longitude, not a grid.
         */
        val geographic get() = gridFactory == null
        /**
         * Null until ensureLoaded runs, and stays null for geographic systems.
         */
        var grid: Grid? = null
    }

    private val systems = HashMap<Int, Crs>()
    /**
     * A scratch array shared by every conversion, which is why the conversion methods lock.
     */
    private val tmp = DoubleArray(2)

    init {
        // Two datum shifts: the first translates only, and the second uses all seven parameters,
        // with its flattening derived from its two axes.
        val nad27 = Datum(6378206.4, 1 / 294.978698214, 8.0, -160.0, -176.0, 0.0, 0.0, 0.0, 0.0)
        val osgb36 = Datum(6377563.396, (6377563.396 - 6356256.909) / 6377563.396,
            -446.448, 125.157, -542.060, -0.1502, -0.2470, -0.8421, 20.4894)
        // US survey feet: 1200/3937 ≈ 0.3048006 m each.
        val ftUs = 1200.0 / 3937.0
        listOf(
            Crs(4326, "WGS84", "WGS84", null, "°"),
            Crs(4283, "GDA94", "GDA94", "Australia", "°"),
            Crs(4267, "NAD27", "NAD27", "North America", "°", nad27),
            Crs(2193, "NZTM2000", "NZGD2000", "New Zealand", "m") {
                TmGrid(TransverseMercator(GRS80_A, GRS80_F, 173.0, 0.9996, 1600000.0, 10000000.0))
            },
            Crs(3006, "SWEREF99 TM", "SWEREF99", "Sweden", "m") {
                TmGrid(TransverseMercator(GRS80_A, GRS80_F, 15.0, 0.9996, 500000.0, 0.0))
            },
            Crs(25830, "UTM 30N", "ETRS89", "Europe", "m") {
                TmGrid(TransverseMercator(GRS80_A, GRS80_F, -3.0, 0.9996, 500000.0, 0.0))
            },
            Crs(25831, "UTM 31N", "ETRS89", "Europe", "m") {
                TmGrid(TransverseMercator(GRS80_A, GRS80_F, 3.0, 0.9996, 500000.0, 0.0))
            },
            Crs(25832, "UTM 32N", "ETRS89", "Europe", "m") {
                TmGrid(TransverseMercator(GRS80_A, GRS80_F, 9.0, 0.9996, 500000.0, 0.0))
            },
            Crs(27700, "British National Grid", "OSGB36", "Great Britain", "m", osgb36) {
                // The datum shift runs first, and the transverse Mercator then works on that
                // datum's ellipsoid.
                TmGrid(TransverseMercator(6377563.396, (6377563.396 - 6356256.909) / 6377563.396,
                    -2.0, 0.9996012717, 400000.0, -100000.0, 49.0))
            },
            Crs(3347, "Statistics Canada Lambert", "NAD83", "Canada", "m") {
                LccGrid(GRS80_A, GRS80_F, 49.0, 77.0, 63.390675, -91.86666666666666, 6200000.0, 3000000.0)
            },
            Crs(3348, "Statistics Canada Lambert", "NAD83(CSRS)", "Canada", "m") {
                LccGrid(GRS80_A, GRS80_F, 49.0, 77.0, 63.390675, -91.86666666666666, 6200000.0, 3000000.0)
            },
            Crs(2263, "New York Long Island", "NAD83", "USA", "ftUS") {
                // The grid is computed in metres and converted to US survey feet through ftUs.
                LccGrid(GRS80_A, GRS80_F, 41.03333333333333, 40.666666666666664, 40.166666666666664,
                    -74.0, 300000.0, 0.0, ftUs)
            },
        ).forEach { systems[it.code] = it }
    }

    /** Whether [srid] is a latitude/longitude system the degree formats can show. */
    fun isSupported(srid: Int): Boolean = srid == -1 || systems[srid]?.geographic == true

    /**
     * -1 is not in the table, so isKnown(-1) is false even though isSupported(-1) is true.
     */
    fun isKnown(srid: Int): Boolean = systems.containsKey(srid)

    fun shortName(srid: Int): String? = systems[srid]?.shortName

    fun datumName(srid: Int): String? = systems[srid]?.datumName

    fun areaName(srid: Int): String? = systems[srid]?.areaName

    /** E.g. "NZGD2000 / NZTM2000"; null for an unknown code. */
    fun localizedName(ctx: Context, srid: Int): String? = systems[srid]?.let {
        // A datum name equal to the short name is not repeated, so 4326 gives just "WGS84".
        if (it.datumName == it.shortName) it.shortName else it.datumName + " / " + it.shortName
    }

    /** The name of a data field showing coordinates in [srid]. */
    fun getLabel(ctx: Context, srid: Int): String = localizedName(ctx, srid) ?: "EPSG:$srid"

    fun getUnitLabel(srid: Int): String? = systems[srid]?.unitLabel

    /** The EPSG code, or null for a system that has none. */
    fun getEpsgCode(srid: Int): Int? = if (srid in 1..32767) srid else null

    /**
     * Prefers the area name. WGS84 has none, so its short name is used.
     */
    fun getDescription(srid: Int): String? = systems[srid]?.let { it.areaName ?: it.shortName }

    /** Builds the grid of [srid] ahead of its first use; throws for an unknown code. */
    @Synchronized
    fun ensureLoaded(srid: Int) {
        val crs = systems[srid] ?: throw UnsupportedOperationException("EPSG:$srid is not supported")
        // A geographic system has no factory, so its grid stays null; a grid, once built, is kept.
        if (crs.grid == null) crs.grid = crs.gridFactory?.invoke()
    }

    /**
     * WGS84 [x] (longitude) and [y] (latitude) to [srid]: out[0] becomes the easting or longitude,
     * out[1] the northing or latitude. With [inverse], [x]/[y] are [srid]'s easting/northing and
     * out gets the longitude and latitude on the system's datum. [normalize] first brings a
     * longitude into -180..180.
     */
    @Synchronized
    fun projectTo(srid: Int, x: Double, y: Double, out: DoubleArray, inverse: Boolean = false, normalize: Boolean = false): DoubleArray {
        // -1 and 4326 are returned untouched, even in inverse mode and with normalize set.
        if (srid == -1 || srid == 4326) {
            out[0] = x
            out[1] = y
            return out
        }
        ensureLoaded(srid)
        // ensureLoaded has already thrown for an unknown code, so the entry is present.
        val crs = systems[srid]!!
        val grid = crs.grid
        if (inverse) {
            // Geographic systems pass the input through unchanged in inverse mode.
            if (grid == null) {
                out[0] = x
                out[1] = y
            } else {
                grid.inverse(x, y, tmp)
                // Turns the grid's latitude, longitude order into longitude, latitude.
                out[0] = tmp[1]
                out[1] = tmp[0]
            }
            return out
        }
        var lon = x
        // Wraps the longitude into -180..180: 190 gives (10 + 360) % 360 − 180 = −170, and −190
        // gives 350 − 180 = 170.
        if (normalize) lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
        var lat = y
        // The datum shift runs before any grid, so the grid projects the shifted position.
        crs.datum?.let {
            it.fromWgs84(lat, lon, tmp)
            lat = tmp[0]
            lon = tmp[1]
        }
        if (grid == null) {
            out[0] = lon
            out[1] = lat
        } else {
            // The grid writes easting and northing into out directly.
            grid.forward(lat, lon, out)
        }
        return out
    }

    companion object {
        /**
         * Built on first use, so the table is filled only once the instance is first requested.
         */
        private val shared by lazy { CoordinateProjection() }

        @JvmStatic
        fun getInstance(): CoordinateProjection = shared
    }
}
