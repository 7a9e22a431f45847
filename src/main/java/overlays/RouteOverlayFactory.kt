package overlays

import android.content.Context
import app.routes.RouteStore
import app.util.RouteMetrics
import model.Route
import model.RouteInfo
import navigation.RoutePoint
import navigation.RouteTracker

/** Builds the [RouteTracker] that a [NavRouteOverlay] draws, from a stored or a computed route. */
object RouteOverlayFactory {

    /** The stored route of [info] with its geometry and instructions; throws when it has no points. */
    fun createFromInfo(ctx: Context, info: RouteInfo, useDarkUI: Boolean = false): RouteTracker =
        create(RouteStore.getInstance(ctx).loadRoute(info.id) ?: Route(info.id, info.name), useDarkUI)

    /**
     * Follows the route's geometry, else its defining points; throws when it has none. [useDarkUI] names the
     * map theme the overlay is shown on; the tracker itself holds no colours.
     */
    fun create(route: Route, useDarkUI: Boolean = false): RouteTracker {
        val line = route.contour?.takeIf { it.isNotEmpty() } ?: route.points
        val points = line.map { RoutePoint(it.longitude, it.latitude, it.alt) }
        val bbox = if (points.isEmpty()) route.boundingBox else geo.BoundingBox.fromPoints(points)
        return RouteTracker(route.info, bbox, points, RouteMetrics.totalLength(points), route.instructions)
    }
}
