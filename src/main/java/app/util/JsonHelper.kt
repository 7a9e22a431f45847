package app.util

import app.util.StringUtils as ArrayHelper
import org.json.JSONException
import org.json.JSONObject

object JsonHelper {

    /**
     * The default covers only a missing key; a present value that is not a boolean throws.
     */
    fun optBoolean(json: JSONObject, key: String, defValue: Boolean): Boolean {
        return if (json.has(key)) {
            json.getBoolean(key)
        } else {
            defValue
        }
    }

    fun joinValues(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val sb = StringBuilder()
        var last: String? = null

        for (jsKey in jsKeys) {
            try {

                if (jsonObject.has(jsKey)) {
                    val value = jsonObject.getString(jsKey)
                    // Only consecutive equal values are dropped: "X","X","Y" gives "X, Y", but
                    // "X","Y","X" gives "X, Y, X".
                    if (last == null || last != value) {
                        if (sb.isNotEmpty()) {
                            sb.append(sep)
                        }
                        sb.append(value)
                        last = value
                    }
                }

            } catch (e: JSONException) {
                // A key that fails to read is logged and skipped; the others are still joined.
                ErrorLogger.logException(e)
            }

        }

        return sb.toString()
    }

    /**
     * Get the value of first found key in the given JSON data.
     * @param json The JSON data to extract the value from.
     * @param altKeys The keys to search for in the JSON data.
     * @return The value of the first found key in [altKeys].
     * @throws IllegalArgumentException If the array of possible JSON keys is empty.
     * @throws JSONException If the possible JSON keys cannot be found in the [json]-data.
     */
    @Throws(IllegalArgumentException::class, JSONException::class)
    fun getFirstInt(json: JSONObject, vararg altKeys: String): Int {
        if (altKeys.isEmpty()) {
            throw IllegalArgumentException("At least one key must be given!")
        }

        // Keys are tried in the given order. A present but non-integer value throws from getInt
        // instead of falling through to the next key.
        for (key in altKeys) {
            if (json.has(key)) {
                return json.getInt(key)
            }
        }

        throw JSONException("No value for ${ArrayHelper.join(altKeys)}")
    }
}
