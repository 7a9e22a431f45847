package navigation

import app.routing.model.RouteInstruction
import geo.GeoPoint

/**
 * A point of a navigated route: x is the longitude, y the latitude, z the altitude. It is marked
 * passed once reached and may carry the instruction given there.
 */
class RoutePoint(x: Double, y: Double, z: Float) : GeoPoint(y, x, z) {
    val x: Double get() = longitude
    val y: Double get() = latitude
    val z: Float get() = alt
    var isPassed: Boolean = false
    var instruction: RouteInstruction? = null
}
