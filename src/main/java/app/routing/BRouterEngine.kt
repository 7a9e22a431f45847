/*
 * Requests routes from a local BRouter service through the binder kept by BRouterServiceClient.
 * route packs the coordinates and options into a Bundle and asks the service once per alternative
 * index. It parses each GPX reply with GpxRouteParser and tags each route with the profile and
 * engine name. Results with at least one route go into a per-instance cache keyed by a URL plus
 * the alternatives count.
 */
package app.routing

import android.content.Context
import android.os.Bundle
import geo.BoundingBox
import geo.GeoPoint
import model.Route
import app.util.ErrorLogger
import app.util.ExceptionMessages

/**
 * [RouteRequester] for the 'BRouter' service
 */
class BRouterEngine(ctx: Context) : BRouterServiceClient(ctx), RouteRequester {
    override val maxAlternatives: Int = 2
    override val maxPoints: Int = 10
    override val minPoints: Int = 2

    /**
     * ctx and lang are ignored, and every engine returns the shared list from RouteProfiles.
     */
    override fun getProfiles(ctx: Context, lang: String) = RouteProfiles.getProfiles()
    override fun checkAvailability(ctx: Context, bounds: BoundingBox?, cb: (Boolean) -> Unit) {
        cb(true)
    }
    override fun routeWithSettlePoints(
        ctx: Context,
        routeType: RouteOption,
        settlePoints: List<GeoPoint>,
        maxDist: Double,
        mergeInstructions: Boolean
    ): RouteResult2? {
        return null
    }

    private val urlCache = RouteResultCache()

    override fun route(ctx: Context, routeType: RouteOption, points: List<GeoPoint>, alternatives: Int, debugOutput: Boolean): RouteResult2 {
        // Binding completes asynchronously after construction, so an early call gets this error
        // result instead of waiting.
        val boundService = boundService ?: return RouteResult2("BRouter service not connected")

        // The key includes the alternatives count, so a cached result is only returned for the
        // same count.
        val cacheKey = BRouterUrlBuilder.buildUrl(routeType, points) + "#alternatives=$alternatives"
        urlCache[cacheKey]?.let { cached ->
            return cached
        }

        return try {
            val lats = points.map { it.lat }.toDoubleArray()
            val lons = points.map { it.lon }.toDoubleArray()

            val params = Bundle().apply {
                putInt("fast", 0)
                putString("trackFormat", "gpx")
                putInt("timode", 3)
                putString("v", routeType.name)
                // The profile key is set only when the option has a custom name, as every option
                // in RouteProfiles does.
                routeType.customName?.let { name -> putString("profile", name) }
                putDoubleArray("lats", lats)
                putDoubleArray("lons", lons)
            }
            val routes = ArrayList<Route>()
            var errorMessage: String? = null
            // Zero alternatives still means one request, with index 0; for 2, indexes 0 and 1 are
            // requested in turn with the same Bundle.
            val alternativeCount = if (alternatives == 0) 1 else alternatives

            var k = 0
            while (k < alternativeCount) {
                params.putInt("alternativeidx", k)
                val gpx = boundService.getGpxFromBundle(params)

                if (gpx != null) {
                    val parser = GpxRouteParser(points)
                    val parsed = parser.parse(gpx)
                    val parsedRoute = parsed.route
                    if (parsedRoute != null) {
                        parsedRoute.meta.profile = routeType.profile.apiName
                        parsedRoute.meta.engine = "brouter_offline"

                        routes.add(parsedRoute)
                    } else {
                        // Only the message from the last failed parse is kept, and it is used only
                        // if no route succeeds.
                        errorMessage = parsed.errorMessage
                    }
                }
                k++
            }

            // One parsed route is enough: with alternatives 2 and only index 0 parsed, a one-route
            // result is returned and cached.
            if (routes.isNotEmpty()) {
                RouteResult2().apply {
                    this.points.addAll(routes)
                    urlCache[cacheKey] = this
                }
            } else {
                RouteResult2(errorMessage ?: "An error occurred")
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
            RouteResult2(ExceptionMessages.message(e))
        }
    }

}
