package model

import geo.GeoPoint

/**
 * A stored measurement shape: a path or an area with the map view it was drawn in.
 */
class Track(
    id: Long,
    name: String?,
    description: String?,
    time: Long,
    /** [RouteType.code] of the shape. */
    val type: Int,
    val centerLat: Double,
    val centerLon: Double,
    val zoom: Int,
    val points: List<GeoPoint>,
) {
    val info = TrackInfo(id, name).also {
        it.description = description
        it.time = time
    }

    enum class RouteType(val code: Int) {
        PATH(0),
        AREA(1),
    }
}
