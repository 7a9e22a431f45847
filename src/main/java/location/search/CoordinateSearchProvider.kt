/*
 * Parses a latitude/longitude pair typed as the search term into one coordinate result, and
 * returns null when the term does not match.
 */
package location.search

import android.content.Context
import android.location.Location
import app.util.Logger
import geo.BoundingBox
import java.util.regex.Pattern

class CoordinateSearchProvider : SearchProvider {
    override val isEnabled = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<PlaceResult>? {

        val matcher = COORDINATE_PATTERN.matcher(searchTerm)
        val isValidCoord = matcher.matches() && matcher.groupCount() >= 2
        if (isValidCoord) {
            try {
                val latStr = matcher.group(1)
                val lonStr = matcher.group(2)
                if (latStr != null && lonStr != null) {
                    val lat = latStr.toDouble()
                    val lon = lonStr.toDouble()
                    return listOf(PlaceResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon).also { it.category = "Coordinate" })
                }
            } catch (e: NumberFormatException) {
                Logger.logError(e)
            }
        }

        return null
    }

    companion object {
        /**
         * Latitude from -90 to 90 (90 accepts only zero decimals), then a space or comma and
         * optional whitespace, then longitude from -180 to 180, each with an optional sign; "47.5,
         * 8.25" gives 47.5 and 8.25, while "90.5 10" is rejected.
         */
        private val COORDINATE_PATTERN: Pattern = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))\$")
    }
}
