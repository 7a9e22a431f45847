/*
 * Builds a BRouter web request string from route points and an option, and BRouterEngine uses it
 * as a cache key.
 */
package app.routing

import geo.GeoPoint3
import app.util.RouteMetrics

/**
 * Build Url to call BRouter cloud API
 */
object BRouterUrlBuilder {

    fun buildUrl(
        routeType: RouteOption,
        points: List<GeoPoint3>,
        trackFormat: String? = "gpx"
    ): String {

        val urlBuilder = StringBuilder("https://maps.example/brouter?lonlats=")

        urlBuilder.append(formatLonLats(points))

        // The alternative index is fixed at 0 here, so alternatives are told apart only by the
        // suffix BRouterEngine adds.
        urlBuilder.append("&nogos=&alternativeidx=0&format=${trackFormat}&timode=3")

        routeType.customName?.let { profile ->
            urlBuilder.append("&profile=$profile")
        }

        return urlBuilder.toString()
    }

    private fun formatLonLats(points: List<GeoPoint3>) = StringBuilder().apply {
        points.forEachIndexed { idx, point ->
            append(RouteMetrics.format(point.lon))
            append(",")
            append(RouteMetrics.format(point.lat))

            if (idx < points.size - 1) {
                // "|" separates points, giving lon,lat|lon,lat for two points.
                append("|")
            }
        }
    }.toString()
}
