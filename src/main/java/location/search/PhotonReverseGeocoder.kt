/*
 * Reverse-geocodes a point through the Photon reverse endpoint and builds an address from the
 * first returned feature; parseFeatureName gives a shorter name from the same kind of response.
 */
package location.search

import app.util.Downloader
import app.util.JsonHelper
import app.util.Logger
import org.json.JSONObject

/**
 * Reverse geocoding using the Photon API.
 */
class PhotonReverseGeocoder : ReverseGeocoder {
    private val httpClient =  Downloader()

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val url = buildReverseUrl(lat, lon)
            val jsonStr = httpClient.fetchString(url, 1000, 2500).getBody()

            jsonStr?.also { json ->
                try {
                    // This return leaves reverseGeocode from inside the inline also block; a parse
                    // failure is logged here and falls through to null.
                    return parseAddress(JSONObject(json))
                } catch (e: Exception) {
                    Logger.logError(e)
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return null
    }

    fun buildReverseUrl(lat: Double, lon: Double) = "https://photon.komoot.io/reverse?lon=$lon&lat=$lat"

    /**
     * Uses the first feature's properties: the name, else the street, else null; an empty features
     * array also gives null.
     */
    fun parseFeatureName(json: JSONObject): String? {
        var name: String? = null
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            val properties = features.getJSONObject(0).getJSONObject("properties")
            if (properties.has("name")) {
                name = properties.getString("name")
            } else if (properties.has("street")) {
                name = properties.getString("street")
            }
        }
        return name
    }

    fun parseAddress(json: JSONObject): String? {
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            features.getJSONObject(0).getJSONObject("properties").apply {
                val street = JsonHelper.joinValues(this, arrayOf("street", "housenumber"), " ")
                val place = JsonHelper.joinValues(this, arrayOf("district", "city", "country"))

                // Street and house number are joined with a space, so street "Main St" and number
                // "5" give "Main St 5, " followed by the place part; a blank street leaves only
                // the place part.
                return if (street.isBlank()) place else "$street, $place"
            }
        }

        return null
    }
}
