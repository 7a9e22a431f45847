/*
 * Forward-geocodes the search term through the Nominatim search endpoint. Each JSON array entry
 * becomes a place result with its display name, its position and a category built from its class
 * and type. The provider reports itself disabled.
 */
package location.search

import android.content.Context
import android.location.Location
import app.util.Downloader
import app.util.Logger
import com.miberen.mapapp.CM
import geo.BoundingBox
import org.json.JSONArray
import res.AppStrings
import java.net.URLEncoder

class NominatimSearchProvider : SearchProvider {
    override val isEnabled = false

    private val httpClient =  Downloader()

    /**
     * Category text is the normalized class, a comma, then the normalized type; the class part is
     * left out when it is null.
     */
    private fun formatAddress(placeClassValue: String?, placeTypeValue: String): String {
        val sb = StringBuilder()
        if (placeClassValue != null) {
            sb.append(CM.ProviderNames.normalize(placeClassValue))
            sb.append(", ")
        }
        sb.append(CM.ProviderNames.normalize(placeTypeValue))
        return sb.toString()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<PlaceResult>? {
        try {
            val urlBuilder = StringBuilder()
            urlBuilder.append("https://nominatim.openstreetmap.org/search?q=")
            // The term is URL-encoded so that spaces and symbols stay inside the single q
            // parameter.
            urlBuilder.append(URLEncoder.encode(searchTerm, "utf8"))
            urlBuilder.append("&format=json")
            val url = urlBuilder.toString()

            val sourceName = getSourceName(ctx)
            val jsonStr = httpClient.fetchString(url).getBody()

            if (jsonStr != null) {
                val root = JSONArray(jsonStr)
                val result = mutableListOf<PlaceResult>()

                val rootSize = root.length()
                for (i in 0 until rootSize) {
                    val obj = root.getJSONObject(i)

                    val name = obj.getString("display_name")
                    val lat = obj.getDouble("lat")
                    val lon = obj.getDouble("lon")

                    val placeClassValue = obj.getString("class")
                    val placeTypeValue = obj.getString("type")
                    val category = formatAddress(placeClassValue, placeTypeValue)

                    result.add(PlaceResult(sourceName, name, lat, lon, category))
                }
                return result
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return null
    }

    /**
     * Source label given to every result, read from a string resource.
     */
    fun getSourceName(ctx: Context) =  ctx.getString(AppStrings.nominatimSourceName)


}
