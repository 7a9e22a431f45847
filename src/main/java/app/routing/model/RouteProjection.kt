package app.routing.model

import navigation.RoutePoint

/** Where a position lies on a route: the [leg] it was projected onto and its neighbours. */
class RouteProjection(val leg: DestinationPoint) {
    /** Metres to the next route point; set for the first point of a route. */
    var distanceToNext: Double = 0.0
    var previousPoint: RoutePoint? = null
}
