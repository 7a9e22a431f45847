/*
 * Forward-geocodes the search term through the Photon API, asking for at most five features. Each
 * feature becomes a place result with a display name and a locality line taken from its
 * properties. The provider reports itself disabled.
 */
package location.search

import android.content.Context
import android.location.Location
import app.util.Downloader
import app.util.Logger
import app.util.StringUtils as StringJoiner
import app.util.optStringOrNull
import geo.BoundingBox
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Geocoding search using the Photon API.
 */
class PhotonSearchProvider : SearchProvider {
    override val isEnabled = false
    private val httpClient = Downloader()

    private fun formatLocality(props: JSONObject) = joinPropertyValues(props, arrayOf("district", "city", "country"))

    private fun formatPlaceName(props: JSONObject): String {
        // Joins name and street; when that text is blank, the district stands in.
        var name = joinPropertyValues(props, arrayOf("name", "street"))

        // fallback in case name and street are empty
        if (name.isBlank()) {
            name = joinPropertyValues(props, arrayOf("district"))
        }

        return name
    }

    /**
     * Keys that give null are left out instead of being joined as empty entries.
     */
    private fun joinPropertyValues(props: JSONObject, keys: kotlin.Array<String>): String {
        val values = mutableListOf<String>()

        for (key in keys) {
            props.optStringOrNull(key)?.also {
                values.add(it)
            }
        }

        return StringJoiner.join(values.toTypedArray(), ", ")
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<PlaceResult> {
        val result = mutableListOf<PlaceResult>()
        val url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm, "utf8")}&limit=5"
        // The fetch sits outside the try block, so only parsing failures are caught below.
        val jsonStr = httpClient.fetchString(url).getBody()

        jsonStr?.also { json ->
            try {
                val root = JSONObject(json)
                val features = root.getJSONArray("features")
                val featureSize = features.length()

                for (i in 0 until featureSize) {
                    val feature = features.getJSONObject(i)
                    val geom = feature.getJSONObject("geometry")
                    val coords = geom.getJSONArray("coordinates")

                    // GeoJSON coordinates list the longitude first and the latitude second.
                    val lon = coords.getString(0).toDouble()
                    val lat = coords.getString(1).toDouble()

                    val props = feature.getJSONObject("properties")
                    val name = formatPlaceName(props)
                    val locality = formatLocality(props)

                    result.add(PlaceResult("photon.komoot.io", name, lat, lon, locality))
                }
            } catch (e: Exception) {
                // A failing feature stops the loop, but results added before it are kept, and an
                // empty list rather than null is returned.
                Logger.logError(e)
            }
        }

        return result
    }
}
