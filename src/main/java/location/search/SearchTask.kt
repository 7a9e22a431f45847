package location.search

import android.content.Context
import android.location.Location
import com.miberen.mapapp.CitySearchProvider
import geo.BoundingBox
import model.Waypoint

/**
 * The text search of the map screen.
 */
object SearchTask {
    interface Listener {
        fun onSearchResults(searchResults: List<Waypoint>)
    }
}

/**
 * Runs [searchTerm] through the enabled providers: coordinates, MGRS, bearing and distance from [location],
 * the bundled cities, then the online geocoders. Returns all their results in that order, each with its
 * distance from [location] when that is known; blocks, so call it off the main thread.
 */
fun searchTextLocationMulti(
    searchTerm: String,
    ctx: Context,
    location: Location?,
    mapViewBounds: BoundingBox = BoundingBox(),
): List<PlaceResult> {
    val term = searchTerm.trim()
    if (term.isEmpty()) return emptyList()
    val providers = listOf(
        CoordinateSearchProvider(), MgrsSearchProvider(), BearingDistanceSearchProvider(), CitySearchProvider(ctx),
        NominatimSearchProvider(), PhotonSearchProvider(), GeocoderSearchProvider(),
    )
    val results = providers.filter { it.isEnabled }.flatMap { it.search(ctx, term, mapViewBounds, location).orEmpty() }
    if (location != null) {
        val dist = FloatArray(1)
        for (r in results) {
            Location.distanceBetween(location.latitude, location.longitude, r.latitude, r.longitude, dist)
            r.distance = dist[0].toDouble()
        }
    }
    return results
}
