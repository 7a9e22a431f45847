package model

import app.routing.model.RouteInstruction
import geo.BoundingBox
import geo.GeoPoint

/**
 * A route: its info, the points that define it, and optionally the computed geometry
 * (contour) with turn instructions indexing into it.
 */
class Route(
    val info: RouteInfo,
    val boundingBox: BoundingBox,
    definingPoints: List<GeoPoint>,
    geometry: List<GeoPoint>? = null,
    instructions: List<RouteInstruction>? = null,
) {
    /** A placeholder route with no points yet. */
    constructor(id: Long, name: String?) : this(RouteInfo(id, name), BoundingBox(), emptyList())

    val points: List<GeoPoint> = definingPoints
    val contour: List<GeoPoint>? = geometry
    val instructions: MutableList<RouteInstruction>? = instructions?.toMutableList()

    /** Which engine and profile computed the route. */
    class Meta {
        var engine: String? = null
        var profile: String? = null
    }

    val meta = Meta()
    var vehicle: String? = null
    /** Total ascent and descent in metres. */
    var ascend: Double = 0.0
    var descend: Double = 0.0

    val savePoints: Boolean get() = points.isNotEmpty()
    val saveContour: Boolean get() = !contour.isNullOrEmpty()
    val saveInstructions: Boolean get() = !instructions.isNullOrEmpty()

    val routeInfo: RouteInfo get() = info

    fun getRoutePoints(): List<GeoPoint> = points
    fun getAscent() = ascend
    fun getDescent() = descend

    fun setAscentDescent(ascent: Double?, descent: Double?) {
        ascend = ascent ?: 0.0
        descend = descent ?: 0.0
    }
}
