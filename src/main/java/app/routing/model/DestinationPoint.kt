package app.routing.model

import geo.GeoPoint

/** A directed leg of a route, from [start] to [end]. */
class DestinationPoint(val start: GeoPoint, val end: GeoPoint)
