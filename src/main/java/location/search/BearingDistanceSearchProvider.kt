/*
 * Turns a search term made of two whole numbers into places relative to the device location,
 * reading one number as a bearing and the other as a distance. search tries both readings, runs
 * each through the bearing calculator into the shared coordinateResult point and labels each
 * result with formatCoordinateDescription. Without a location, or when the term does not match,
 * the list is empty.
 */
package location.search

import android.content.Context
import android.location.Location
import app.util.Measurement as CoordinateFormatter
import app.util.GeoMath
import app.util.Logger
import app.util.UnitFormatter
import geo.BoundingBox
import geo.GeoPoint
import res.AppStrings
import java.util.regex.Pattern

/**
 * Search for a position given as a bearing and distance pair relative to the current location.
 */
class BearingDistanceSearchProvider : SearchProvider {
    /**
     * matches() requires the whole term to be two runs of digits separated by one or more spaces,
     * so signs and decimals are rejected; for example "90 1500" matches.
     */
    private val COORDINATE_PAIR_PATTERN = Pattern.compile("([0-9]+) +([0-9]+)")
    override val isEnabled = true
    /**
     * Output buffer filled by each calculate call; its latitude and longitude are read right after
     * the call, before the next reading overwrites it.
     */
    private val coordinateResult = GeoPoint()

    private val unitFormatter = CoordinateFormatter()
    private val converter = GeoMath.BearingCalculator()

    private fun formatCoordinateDescription(ctx: Context, bearingValue: Double, distance: Double): String {
        val bearing = bearingValue.toFloat()

        val distStr = UnitFormatter.formatShortDistance(distance, unitFormatter)
            .format(ctx)
        val compassStr = UnitFormatter.compassPoint(bearing)
        val bearingStr = UnitFormatter.formatBearing(bearing, unitFormatter)
            .format(ctx)
        // Produces the distance, a slash, the compass point and then the bearing in parentheses.
        return "$distStr / $compassStr ($bearingStr)"
    }

    /**
     * Decides whether a number may serve as the bearing; because the pattern allows digits only,
     * just the upper bound of 360 can fail.
     */
    private fun isValidLongitude(value: Double) = value >= -360.0 && value <= 360.0

    override fun search(ctx: Context, searchTerm: String, mapViewbounds: BoundingBox, location: Location?): List<PlaceResult> {
        val result = mutableListOf<PlaceResult>()

        if (location != null) {
            val matcher2 = COORDINATE_PAIR_PATTERN.matcher(searchTerm)
            if (matcher2.matches() && matcher2.groupCount() >= 2) {
                try {
                    val coordPart1Str = matcher2.group(1)
                    val coordPart1 = coordPart1Str.toDouble()
                    val coordPart2Str = matcher2.group(2)
                    val coordPart2 = coordPart2Str.toDouble()
                    val name = ctx.getString(AppStrings.coordinateResultName)
                    val searchLat = location.latitude
                    val searchLon = location.longitude

                    // First reading: coordPart1 is the bearing and coordPart2 the distance. For
                    // "90 1500" only this reading passes, because 1500 exceeds 360; for "90 120"
                    // both readings add a result.
                    if (isValidLongitude(coordPart1)) {
                        converter.calculate(searchLat, searchLon, coordPart2, coordPart1, coordinateResult)
                        val sourceLat = coordinateResult.latitude
                        val sourceLon = coordinateResult.longitude
                        val locDescr = formatCoordinateDescription(ctx, coordPart1, coordPart2)

                        result.add(PlaceResult("GEOVENDOR", name, sourceLat, sourceLon, locDescr).also {
                            it.category = "Coordinate"
                        })
                    }

                    if (isValidLongitude(coordPart2)) {
                        converter.calculate(searchLat, searchLon, coordPart1, coordPart2, coordinateResult)
                        val sourceLat = coordinateResult.latitude
                        val sourceLon = coordinateResult.longitude
                        val locDescr = formatCoordinateDescription(ctx, coordPart2, coordPart1)

                        result.add(PlaceResult("GEOVENDOR", name, sourceLat, sourceLon, locDescr).also {
                            it.category = "Coordinate"
                        })
                    }

                } catch (e: Exception) {
                    // A failure ends the search, but any result already added is still returned.
                    Logger.logError(e)
                }
            }
        }

        return result
    }
}
