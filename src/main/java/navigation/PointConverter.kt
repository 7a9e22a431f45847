package navigation

import geo.GeoPoint

object PointConverter {
    /** A plain copy of the route point's position and altitude. */
    fun toGeoPoint(p: RoutePoint): GeoPoint = GeoPoint(p.latitude, p.longitude, p.alt)
}
