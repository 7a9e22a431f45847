package navigation

import app.routing.model.RouteInstruction

/** The next instruction of a navigated route and the route point it is given at. */
class MapOverlay(val point: RoutePoint, val instruction: RouteInstruction? = point.instruction) {
    override fun toString() = "MapOverlay(${point.latitude},${point.longitude}: ${instruction?.text ?: instruction?.type})"
}
