/*
 * Extension readers on JSONObject that check has(key) before reading, so a missing key gives null
 * or the caller's default rather than a JSONException.
 */
package app.util

import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getJSONObjectOrNull(key: String): JSONObject? {
    return try {
        if (this.has(key)) {
            this.getJSONObject(key)
        } else {
            null
        }
    } catch (e: Exception) {
        // Any failure here also gives null, including a value that is not an object.
        null
    }
}

fun JSONObject.getLongOrDefault(key: String, default: Long): Long {
    return if (this.has(key)) {
        this.getLong(key)
    } else {
        default
    }
}

fun JSONObject.getStringOrDefault(key: String, defVal: String): String {
    var str = defVal
    if (this.has(key)) {
        str = getString(key)
    }
    return str
}

fun JSONObject.optStringOrNull(key: String): String? {
    try {
        if (has(key)) {
            return getString(key)
        }
    } catch (e: JSONException) {
        // A read error is logged and falls through to return null.
        ErrorLogger.logException(e)
    }
    return null
}
