package location.search

import android.content.Context
import android.location.Location
import geo.BoundingBox

/**
 * A source of places for a search term. A null result means the provider could not handle the term.
 */
interface SearchProvider {
    val isEnabled: Boolean

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<PlaceResult>?
}
