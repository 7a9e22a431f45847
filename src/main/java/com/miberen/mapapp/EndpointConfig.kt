package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The request URLs of the app's map server. They all start with the server's base URL: the
 * preference [PREF_BASE] if set, else the string resource `map_server_base`. [serverNumber] is the
 * server generation (resource `NUMBER_MAP_SERVER`).
 */
class EndpointConfig(val serverNumber: Int, val baseUrl: String) {

    /** The URL of request [kind]; an unknown kind gives the base URL. */
    fun getUrl(kind: Int): String = baseUrl + when (kind) {
        LOCATION -> "LocationInfo"
        POINTS -> if (serverNumber < 3) "Elevations" else "ElevationProfile"
        WAYPOINT -> "WaypointInfo"
        LAYERS -> "TileServers"
        USAGE -> "ReportUsage?"
        SERVICE -> "Service"
        ALT_SERVICE -> "AltService"
        ROUTE_POINTS -> "RouteElevations"
        INTERPOLATE_PATH -> "InterpolatePath"
        else -> ""
    }

    /** Whether this config still matches the configured base URL. */
    fun isFor(ctx: Context): Boolean = baseUrl == baseUrl(ctx)

    companion object {
        const val LOCATION = 0
        const val POINTS = 1
        const val WAYPOINT = 3
        const val LAYERS = 5
        const val USAGE = 8
        const val SERVICE = 10
        const val ALT_SERVICE = 11
        const val ROUTE_POINTS = 12
        const val INTERPOLATE_PATH = 13

        /** Preference overriding the map server's base URL (ending in "/"). */
        const val PREF_BASE = "map_server_base"

        @JvmStatic
        fun baseUrl(ctx: Context): String {
            val url = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_BASE, null)
                ?.takeIf { it.isNotBlank() } ?: ctx.getString(R.string.map_server_base)
            return if (url.endsWith("/")) url else "$url/"
        }
    }
}
