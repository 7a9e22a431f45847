package app.util

import android.location.Location
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import kotlin.math.floor

/**
 * Universal Transverse Mercator on WGS84 between latitudes 80°S and 84°N, with the Norway and
 * Svalbard zone exceptions. Outside that range the conversions throw IllegalArgumentException.
 */
class UtmProjection {

    private val projections = arrayOfNulls<TransverseMercator>(61)
    private val buffer = DoubleArray(2)

    /** The latitude bands C to X: their letters and their edges. */
    object LatitudeBands {
        private const val LETTERS = "CDEFGHJKLMNPQRSTUVWX"
        private val labels = LETTERS.map { it.toString() }
        private val edges = DoubleArray(LETTERS.length + 1) { i -> if (i == LETTERS.length) 84.0 else -80.0 + 8 * i }

        /** The 21 band edges from -80 to 84. */
        fun bandValues(): DoubleArray = edges.copyOf()

        fun zoneLabels(): List<String> = labels

        fun indexOf(band: String): Int = LETTERS.indexOf(band.uppercase())

        fun bandOf(lat: Double): String {
            require(lat >= -80.0 && lat <= 84.0) { "Latitude $lat is outside UTM" }
            return labels[minOf(floor((lat + 80) / 8).toInt(), LETTERS.length - 1)]
        }
    }

    companion object {
        val constants = LatitudeBands

        /** The zone of a point, 1..60, including the Norway (32V) and Svalbard (31X-37X) exceptions. */
        fun zoneOf(lat: Double, lon: Double): Int {
            var l = lon
            while (l >= 180) l -= 360
            while (l < -180) l += 360
            var zone = floor((l + 180) / 6).toInt() + 1
            if (lat >= 56 && lat < 64 && l >= 3 && l < 12) zone = 32
            if (lat >= 72 && lat <= 84) {
                zone = when {
                    l >= 0 && l < 9 -> 31
                    l >= 9 && l < 21 -> 33
                    l >= 21 && l < 33 -> 35
                    l >= 33 && l < 42 -> 37
                    else -> zone
                }
            }
            return zone
        }

        fun centralMeridian(zone: Int): Double = (zone - 1) * 6 - 180 + 3.0
    }

    fun projection(zone: Int): TransverseMercator {
        require(zone in 1..60) { "UTM zone $zone" }
        return projections[zone] ?: TransverseMercator(
            TransverseMercator.WGS84_A, TransverseMercator.WGS84_F, centralMeridian(zone), 0.9996, 500000.0, 0.0
        ).also { projections[zone] = it }
    }

    /**
     * Fills [out] with zone, band, easting and northing. With [keepZone] the zone already in [out]
     * is used (to lay one zone's grid across a zone edge); the northing is then relative to the
     * hemisphere of [out]'s band.
     */
    fun toUtm(point: GeoPoint3, out: UtmCoordinate, keepZone: Boolean = false): UtmCoordinate =
        toUtm(point.latitude, point.longitude, out, keepZone)

    fun toUtm(lat: Double, lon: Double, out: UtmCoordinate, keepZone: Boolean = false): UtmCoordinate {
        val useZone = keepZone && out.zoneNumber in 1..60 && out.latitudeBand != null
        val zone = if (useZone) out.zoneNumber else zoneOf(lat, lon)
        val band = if (useZone) out.latitudeBand!! else LatitudeBands.bandOf(lat)
        val south = LatitudeBands.indexOf(band) < LatitudeBands.indexOf("N")
        projection(zone).forward(lat, lon, buffer)
        return out.withValues(zone, band, buffer[0], if (south) buffer[1] + 10000000.0 else buffer[1])
    }

    fun project(point: GeoPoint3, out: UtmCoordinate): UtmCoordinate = toUtm(point, out)

    fun convert(loc: Location, out: UtmCoordinate): UtmCoordinate = toUtm(loc.latitude, loc.longitude, out)

    /** E.g. "59G 1234567 5432109". */
    fun convert(lat: Double, lon: Double): String = toUtm(lat, lon, UtmCoordinate()).toString()

    fun toLatLon(utm: UtmCoordinate, out: GeoPoint): GeoPoint {
        val band = requireNotNull(utm.latitudeBand) { "No latitude band" }
        val south = LatitudeBands.indexOf(band) < LatitudeBands.indexOf("N")
        projection(utm.zoneNumber).inverse(utm.easting, if (south) utm.northing - 10000000.0 else utm.northing, buffer)
        return out.set(buffer[0], buffer[1])
    }

    /** Writes the southern edge of [band] to out[0] and its northern edge to out[1]. */
    fun zoneBounds(band: String, out: DoubleArray): DoubleArray {
        val i = LatitudeBands.indexOf(band)
        require(i >= 0) { "Unknown band $band" }
        val edges = LatitudeBands.bandValues()
        out[0] = edges[i]
        out[1] = edges[i + 1]
        return out
    }

    /** The grid cell (zone by band) holding the point. */
    fun boundsAround(lon: Double, lat: Double, out: BoundingBox): BoundingBox {
        val zone = zoneOf(lat, lon)
        val cm = centralMeridian(zone)
        val clampedLat = lat.coerceIn(-80.0, 84.0)
        val i = LatitudeBands.indexOf(LatitudeBands.bandOf(clampedLat))
        val edges = LatitudeBands.bandValues()
        val band = LatitudeBands.zoneLabels()[i]
        var west = cm - 3
        var east = cm + 3
        if (band == "V" && zone == 31) east = 3.0
        if (band == "V" && zone == 32) { west = 3.0; east = 12.0 }
        if (band == "X") {
            when (zone) {
                31 -> { west = 0.0; east = 9.0 }
                33 -> { west = 9.0; east = 21.0 }
                35 -> { west = 21.0; east = 33.0 }
                37 -> { west = 33.0; east = 42.0 }
            }
        }
        return out.set(edges[i + 1], east, edges[i], west)
    }
}
