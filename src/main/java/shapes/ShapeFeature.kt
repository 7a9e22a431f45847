package shapes

import geo.BoundingBox
import geo.GeoPoint
import model.Track

/** A measured shape: an open line ([Track.RouteType.PATH]) or a closed outline ([Track.RouteType.AREA]). */
class ShapeFeature(val type: Track.RouteType, val points: List<GeoPoint>, val name: String?) {

    val boundingBox: BoundingBox
        get() = BoundingBox.fromPoints(points)
}
