/*
 * Converts between latitude and longitude and MGRS text through a UTM projection: convert derives
 * the 100 km square letters and in-square metres from the projected easting and northing, and
 * parse rebuilds easting and northing from letters and digits, then tries northing repetitions
 * until the result lies in the named band. Every call reuses the utm, utmCoord and latLon fields
 * as scratch, so calls on one instance overwrite each other's intermediate values.
 */
package app.util

import geo.GeoPoint
import java.util.Locale
import kotlin.math.floor

/**
 * Military Grid Reference System on top of UTM (WGS84, bands C-X; the polar UPS areas are not
 * covered): "59G PN 12345 67890" at 1 m, and back from 2 to 10 digits.
 */
class MgrsConverter : LocationFormatter() {

    private val utm = UtmProjection()
    private val utmCoord = UtmCoordinate()
    private val latLon = GeoPoint()
    private var separator = " "

    fun setSeparator(separator: String) {
        this.separator = separator
    }

    override fun format(lat: Double, lon: Double): String = convert(lat, lon)

    /** Throws IllegalArgumentException outside 80°S..84°N. */
    fun convert(lat: Double, lon: Double): String {
        utm.toUtm(lat, lon, utmCoord)
        val zone = utmCoord.zoneNumber
        val e = utmCoord.easting
        val n = utmCoord.northing
        val col = floor(e / 100000).toInt()
        val row = floor(n / 100000).toInt()
        // The column set cycles every three zones and col 1 (easting 100000 to 199999) takes the
        // set's first letter; even zones shift the row letter by 5, e.g. row 52 in zone 60 takes
        // index (52 + 5) % 20 = 17.
        val square = "" + COLUMN_SETS[(zone - 1) % 3][col - 1] + ROW_LETTERS[(row + rowOffset(zone)) % 20]
        val easting = floor(e - col * 100000.0).toInt()
        val northing = floor(n - floor(n / 100000) * 100000.0).toInt()
        return String.format(Locale.ROOT, "%d%s%s%s%s%05d%s%05d",
            zone, utmCoord.latitudeBand, separator, square, separator, easting, separator, northing)
    }

    /** Fills [out] with the south-west corner of the referenced square. */
    fun parse(mgrs: String, out: GeoPoint): GeoPoint {
        val m = PATTERN.matchEntire(mgrs.trim().uppercase(Locale.ROOT).replace(Regex("\\s+"), ""))
            ?: throw IllegalArgumentException("Not an MGRS reference: $mgrs")
        val zone = m.groupValues[1].toInt()
        val band = m.groupValues[2]
        val colLetter = m.groupValues[3][0]
        val rowLetter = m.groupValues[3][1]
        val digits = m.groupValues[4]
        require(zone in 1..60) { "Zone $zone" }
        require(digits.length % 2 == 0) { "Uneven number of digits in $mgrs" }
        val half = digits.length / 2
        // With k digits per half each digit is worth 10^(5 - k) metres, e.g. three digits "123"
        // give 12300 m; no digits leave both offsets at 0.
        val scale = if (half == 0) 100000.0 else Math.pow(10.0, 5.0 - half)
        val e = if (half == 0) 0.0 else digits.substring(0, half).toDouble() * scale
        val n = if (half == 0) 0.0 else digits.substring(half).toDouble() * scale

        val col = COLUMN_SETS[(zone - 1) % 3].indexOf(colLetter)
        require(col >= 0) { "Column letter $colLetter is not used in zone $zone" }
        // Reverses the even-zone shift of 5; adding 20 keeps the index in 0 to 19, e.g. letter A
        // in zone 2 gives ((0 - 5) % 20 + 20) % 20 = 15.
        val rowIndex = ((ROW_LETTERS.indexOf(rowLetter) - rowOffset(zone)) % 20 + 20) % 20
        require(ROW_LETTERS.indexOf(rowLetter) >= 0) { "Row letter $rowLetter" }
        val easting = (col + 1) * 100000.0 + e

        // The row letters repeat every 2000 km; take the repetition that falls into the band.
        val bounds = utm.zoneBounds(band, DoubleArray(2))
        utmCoord.withValues(zone, band, easting, 0.0)
        for (cycle in 0 until 10) {
            // Each cycle adds 2000 km, the span after which the 20 row letters repeat.
            utmCoord.northing = cycle * 2000000.0 + rowIndex * 100000.0 + n
            utm.toLatLon(utmCoord, latLon)
            // Half a degree of slack beyond the band's bounds accepts squares that cross the band
            // edge.
            if (latLon.latitude >= bounds[0] - 0.5 && latLon.latitude <= bounds[1] + 0.5) {
                return out.set(latLon.latitude, latLon.longitude)
            }
        }
        throw IllegalArgumentException("$mgrs lies outside band $band")
    }

    /** Sets status 1 (invalid format) for text that is not an MGRS reference. */
    override fun validate(o: Any?): Boolean {
        if (!super.validate(o)) return false
        return try {
            parse(o.toString(), GeoPoint())
            true
        } catch (e: IllegalArgumentException) {
            setStatus(1)
            false
        }
    }

    companion object {
        private val COLUMN_SETS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
        private const val ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV"
        private val PATTERN = Regex("^(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z]{2})(\\d{0,10})$")

        private fun rowOffset(zone: Int) = if (zone % 2 == 0) 5 else 0
    }
}
