/*
 * Parses the search term as an MGRS reference into a point and returns that point as one
 * coordinate result named by the term itself.
 */
package location.search

import android.content.Context
import android.location.Location
import app.util.Logger
import app.util.MgrsConverter
import geo.BoundingBox
import geo.GeoPoint as LatLonPoint

class MgrsSearchProvider : SearchProvider {
    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapiewBounds: BoundingBox, location: Location?): List<PlaceResult>? {
        try {
            val mgrsConverter = MgrsConverter()
            val geoPoint = LatLonPoint()
            mgrsConverter.parse(searchTerm, geoPoint)
            return listOf(PlaceResult("MGRS", searchTerm, geoPoint.latitude, geoPoint.longitude).also { it.category = "Coordinate" })
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return null
    }
}
