package app.routing

import android.content.Context
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3

/**
 * A routing engine: computes routes (with alternatives) through given points for a route type.
 */
interface RouteRequester {
    /** Most alternatives one request can return. */
    val maxAlternatives: Int
    /** Most points a request may hold, -1 for no limit. */
    val maxPoints: Int
    val minPoints: Int

    fun getProfiles(ctx: Context, lang: String): List<RouteOption>

    /** Calls [cb] on the main thread with whether the engine can route in [bounds] now. */
    fun checkAvailability(ctx: Context, bounds: BoundingBox? = null, cb: (Boolean) -> Unit)

    /** A round trip from the settle points of about [maxDist] metres, or null if unsupported. */
    fun routeWithSettlePoints(
        ctx: Context,
        routeType: RouteOption,
        settlePoints: List<GeoPoint>,
        maxDist: Double,
        mergeInstructions: Boolean
    ): RouteResult2?

    fun route(
        ctx: Context,
        routeType: RouteOption,
        points: List<GeoPoint>,
        alternatives: Int = 0,
        debugOutput: Boolean
    ): RouteResult2

    fun routeTypes(ctx: Context, lang: String): List<RouteOption> = getProfiles(ctx, lang)

    /** Most points for which alternatives are requested; no limit gives [Int.MAX_VALUE]. */
    fun maxPoints(): Int = if (maxPoints < 0) Int.MAX_VALUE else maxPoints

    fun maxRouteCount(): Int = maxOf(1, maxAlternatives)

    /** Longest direct distance for which alternatives are requested, -1 for no limit. */
    fun maxDistanceKm(): Int = -1

    fun calculateRoute(
        ctx: Context,
        routeType: RouteOption,
        points: List<GeoPoint3>,
        alternatives: Int,
        debugOutput: Boolean
    ): RouteResult2 = route(ctx, routeType, points.map { it as? GeoPoint ?: GeoPoint(it) }, alternatives, debugOutput)

    fun calculateRouteWithDistance(
        ctx: Context,
        routeType: RouteOption,
        settlePoints: List<GeoPoint>,
        maxDist: Double,
        mergeInstructions: Boolean
    ): RouteResult2? = routeWithSettlePoints(ctx, routeType, settlePoints, maxDist, mergeInstructions)
}
