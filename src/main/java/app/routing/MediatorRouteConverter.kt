/*
 * Converts a routing mediator result into the app's Route. RouteInfo is filled from the result's
 * provider, distance, time and the chosen profile. The encoded path is decoded into geometry, and
 * each mediator instruction is mapped through toRouteInstruction. The bounding box falls back to
 * the defining points when there is no path.
 */
package app.routing

import geo.BoundingBox
import geo.GeoPoint
import app.routing.model.InstructionReferenceMode
import model.Route
import model.RouteInfo
import app.routing.model.RouteInstruction
import app.routing.model.RouteInstruction.InstructionType
import app.util.PolylineDecoder
import com.miberen.routing.MediatorRoute
import com.miberen.routing.MediatorRouteInstruction

/**
 * Converts a [MediatorRoute] into the app's existing [Route] model.
 */
fun MediatorRoute.toRouteModel(
    definingPoints: List<GeoPoint>,
    routeType: RouteOption,
): Route {

    val info = RouteInfo().apply {
        valid = true
        type = 2
        // The source is a fixed prefix followed by the provider name.
        source = "miberen_route_mediator:${this@toRouteModel.provider}"
        mode = 7
        optimized = false
        distance = this@toRouteModel.distance
        profile = routeType.routeProfile.apiName
        duration = this@toRouteModel.time
    }

    // Geometry is null when the result has no encoded path.
    val geometry = pathEncoded?.let {
        PolylineDecoder().decode(it, true)
    }

    val instructions: MutableList<RouteInstruction> = mutableListOf()
    for (instruction in this.instructions ?: emptyList()) {
        instructions.add(instruction.toRouteInstruction())
    }

    // Set after the instructions are mapped, from the mediator's own reference value.
    info.instructionReferenceMode =
        InstructionReferenceMode.fromValue(instructionsReference)

    val bbox = BoundingBox.fromPoints(geometry ?: definingPoints)
    // An empty instruction list is passed as null rather than as an empty list.
    return Route(
        info = info,
        boundingBox = bbox,
        definingPoints = definingPoints,
        geometry = geometry,
        instructions = instructions.takeIf { it.isNotEmpty() }
    ).also {
        // Ascent and descent are set on the built route, not through the constructor.
        it.setAscentDescent(ascent, descent)
    }
}

/**
 * The interval's first and last values become the start and end indexes; an interval of 4 to 9
 * gives start 4 and end 9. Exit number and turn angle are set only when present.
 */
fun MediatorRouteInstruction.toRouteInstruction(): RouteInstruction {
    val i = RouteInstruction()
    i.startIndex = interval.first()
    i.endIndex = interval.last()
    i.type = InstructionType.fromValue(type)
    i.duration = duration
    i.text = text
    i.distance = distance
    exitNumber?.let { i.exitNumber = it.toInt() }
    turnAngleDegrees?.let { i.turnAngle = it.toDouble() }
    return i
}
