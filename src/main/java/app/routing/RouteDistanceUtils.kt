package app.routing

import geo.GeoPoint3
import model.Route
import app.routing.model.RouteInstruction
import app.util.RouteMetrics

/**
 * Utility class for calculations with distances and other metrics for special purposes
 */
object RouteDistanceUtils {

    /**
     * Applies distances to instructions
     */
    fun applyDistances(route: Route) {
        val instructions: MutableList<RouteInstruction>? = route.instructions


        instructions?.apply {
            // Only an Undefined last instruction becomes Finish; any other type is kept.
            lastOrNull()?.apply {
                if (type == RouteInstruction.InstructionType.Undefined) {
                    type = RouteInstruction.InstructionType.Finish
                }
            }

            // The geometry falls back to the defining points when there is none.
            forEach { instr ->
                val points = route.contour ?: route.points
                instr.distance = computeDistance(points, instr)
            }
        }

    }

    /**
     * Computes the distance between the start index and end index of the
     * given instruction within the [geoPoints] list.
     */
    private fun computeDistance(geoPoints: List<GeoPoint3>, instr: RouteInstruction): Double {
        // end index is included
        val cutPoints = geoPoints.subList(instr.startIndex, instr.endIndex + 1)
        // endIndex is inclusive, so startIndex 3 and endIndex 5 measure points 3, 4 and 5. An
        // index outside the list throws.
        return RouteMetrics.distance(cutPoints)
    }

}
