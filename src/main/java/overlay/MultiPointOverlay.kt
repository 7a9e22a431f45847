package overlay

import android.content.Context
import geo.GeoPoint

/** A closed, filled outline built point by point, e.g. around a stretch of a route. */
class MultiPointOverlay(ctx: Context, routeId: Long) : RouteOverlay(ctx, routeId, closed = true) {
    fun add(p: GeoPoint) {
        points.add(p)
    }
}
