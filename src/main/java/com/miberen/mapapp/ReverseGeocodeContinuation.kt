/*
 * Names a waypoint from its coordinates using a Nominatim reverse-geocoding request. When the
 * response has a body, its JSON gives a road name, which becomes the waypoint name if present, and
 * a district name, which replaces the description. Malformed JSON is logged and skipped. If the
 * name is still blank afterwards, the database's default name is used.
 */
package com.miberen.mapapp

import model.Waypoint
import org.json.JSONException
import org.json.JSONObject
import location.search.NominatimReverseGeocoder
import app.routes.WaypointDatabase
import app.util.Downloader
import app.util.ErrorLogger

internal class ReverseGeocodeContinuation(
    private val activity: MapActivity,
    private val waypoint: Waypoint,
    private val database: WaypointDatabase
) {
    suspend operator fun invoke() {
        val rg = NominatimReverseGeocoder(activity)
        val location = waypoint.getLocation()
        val url = rg.buildReverseUrl(location.latitude, location.longitude)
        try {
            val response = Downloader().fetchString(url)
            response.getBody()?.let { resp ->
                val jo = JSONObject(resp)
                val roadName = rg.getRoadName(jo)
                val distName = rg.getDistrictName(jo)

                roadName?.let {
                    waypoint.setName(it)
                }
                waypoint.setDescription(distName)

            }
        } catch (je: JSONException) {
            ErrorLogger.log(je)
        }

        // we were unable to build a waypoint name, so just use a generic one
        if (waypoint.getName().isBlank()) {
            waypoint.setName(database.getDefaultName(""))
        }
    }
}
