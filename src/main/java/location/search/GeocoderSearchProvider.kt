/*
 * Looks the search term up with the platform Geocoder, asking for at most five matches and naming
 * each one by its first address line; the provider reports itself disabled.
 */
package location.search

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.util.Logger
import geo.BoundingBox
import java.io.IOException

class GeocoderSearchProvider : SearchProvider {
    override val isEnabled = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<PlaceResult>? {
        try {
            val geocoder = Geocoder(ctx)
            val result = mutableListOf<PlaceResult>()
            val addressList = geocoder.getFromLocationName(searchTerm, 5)
            // A null address list counts as zero entries and gives an empty list; only an
            // IOException leads to null.
            val size = addressList?.size ?: 0
            for (i in 0 until size) {
                val address = addressList!![i]
                val name = address.getAddressLine(0)
                val lat = address.latitude
                val lon = address.longitude
                result.add(PlaceResult("Google Geocoder", name, lat, lon))
            }
            return result
        } catch (e: IOException) {
            Logger.logError(e)
        }
        return null
    }
}
