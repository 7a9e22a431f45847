/*
 * Reverse-geocodes a point through the OSM Nominatim reverse endpoint and offers helpers that pick
 * out or shorten parts of an address. reverseGeocode builds the detailed URL, fetches the JSON and
 * returns its display_name. The companion functions work either on a JSON address object or on a
 * comma-separated address string, and need no instance.
 */
package location.search

import android.content.Context
import app.util.Downloader
import app.util.Logger
import app.util.RouteMetrics
import org.json.JSONException
import org.json.JSONObject
import res.AppStrings

/**
 * Reverse Geocoding using the OSM Nominatim API.
 */
class NominatimReverseGeocoder(ctx: Context) : ReverseGeocoder {
    private val httpClient =  Downloader()
    /**
     * Contact value appended to every request URL as the email parameter; it is built once from a
     * string resource when the geocoder is created.
     */
    private val emailAddress = "${ctx.getString(AppStrings.contactEmailUser)}@geovendor.example"

    private fun buildReverseUrlWithOptions(lat: Double, lon: Double, detailed: Boolean): String {
        val builder = StringBuilder("https://nominatim.openstreetmap.org/reverse")
        builder.append("?format=json&lat=")
        builder.append(RouteMetrics.CoordFormatter.formatCoordinate(lat))
        builder.append("&lon=")
        builder.append(RouteMetrics.CoordFormatter.formatCoordinate(lon))
        // Detailed requests ask for zoom 18 with address details; the other form leaves out the
        // zoom and turns address details off.
        builder.append(when (detailed) {
            true -> "&zoom=18&addressdetails=1"
            false -> "&addressdetails=0"
        })
        builder.append("&email=")
        builder.append(emailAddress)
        return builder.toString()
    }

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val url = buildReverseUrl(lat, lon)
            // A missing body gives null, and invalid JSON or a missing display_name also end in
            // null through the logged exception.
            val jsonStr = httpClient.fetchString(url, 1000, 2500).getBody()

            if (jsonStr != null) {
                val root = JSONObject(jsonStr)
                return root.getString("display_name")
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return null
    }

    fun buildReverseUrl(lat: Double, lon: Double): String {
        return buildReverseUrlWithOptions(lat, lon, true)
    }

    @Throws(JSONException::class)
    fun getDistrictName(json: JSONObject): String {
        val adr = json.getJSONObject("address")
        return joinDistinctAddressParts(adr, "suburb", "city_district", "county")
    }

    @Throws(JSONException::class)
    fun getRoadName(json: JSONObject): String? {
        val adr = json.getJSONObject("address")

        if (adr.has("road")) {
            return adr.getString("road")
        }

        return null
    }

    companion object {
        /**
         * Only a value equal to the one just appended is dropped: values A, A, B give "A, B", but
         * A, B, A keep all three. Missing keys are skipped, and an empty string is returned when
         * none is present.
         */
        fun joinDistinctAddressParts(adr: JSONObject, vararg jsKeys: String): String {
            val sb = StringBuilder()

            var prevValue: String? = null
            for (jsKey in jsKeys) {
                try {
                    if (adr.has(jsKey)) {
                        val value = adr.getString(jsKey)
                        if (prevValue == null || prevValue != value) {
                            if (sb.length > 0) {
                                sb.append(", ")
                            }
                            sb.append(value)
                            prevValue = value
                        }
                    }
                } catch (e: JSONException) {
                    Logger.logError(e)
                }

            }

            return sb.toString()
        }

        /**
         * Drops the first comma-separated component, then appends at most four of the following
         * ones, stopping at the first whose trimmed text would push the length past maxLength; the
         * ", " separators are not counted in that check. "12, Main St, Town, Country" gives "Main
         * St, Town, Country", and a string without a comma gives null.
         */
        fun trimAddressToLength(str: String?, maxLength: Int): String? {
            if (str == null) return null

            val remainder = str.indexOf(',')
            if (remainder == -1) return null

            val sb = StringBuilder()
            var commaCnt = 0
            var nextStart = remainder
            while (commaCnt < 4) {
                nextStart++
                val commaPos = str.indexOf(',', nextStart)
                if (commaPos != -1) {
                    val compo = str.substring(nextStart, commaPos)
                    val txt = compo.trim()

                    if (sb.length + txt.length > maxLength) break

                    if (sb.length > 0) sb.append(", ")
                    sb.append(txt)
                    commaCnt++
                    nextStart = commaPos
                } else {
                    if (str.length > nextStart) {
                        val lastCompo = str.substring(nextStart)
                        val txt = lastCompo.trim()
                        if (sb.length + txt.length > maxLength) break
                        if (sb.length > 0) sb.append(", ")
                        sb.append(txt)
                    }
                    break
                }
            }

            return sb.toString()
        }

        /**
         * Returns the text before the first comma, the whole string when there is no comma, or
         * null for null; "12, Main St" gives "12".
         */
        fun firstAddressComponent(address: String?): String? {
            return address?.let {
                val pos = it.indexOf(',')
                if (pos == -1) address else address.substring(0, pos)
            }
        }
    }
}
