/*
 * Supplies the vector operations a generic helper needs for RoutePoints. dot, subtract and scale
 * work on the planar x and y fields, while squaredDistance squares the distance from
 * GeoCalculator.
 */
package navigation

import app.util.GeoCalculator
import app.util.VectorOperations

/**
 * Vector operations on [RoutePoint]s.
 */
class VectorMath() : VectorOperations.Ops<RoutePoint> {

    private val vectors = GeoCalculator()

    override fun squaredDistance(o1: RoutePoint, o2: RoutePoint): Double {
        val distance = vectors.distance(o1, o2)
        return distance * distance
    }

    override fun dot(o1: RoutePoint, o2: RoutePoint): Double {
        return o1.x * o2.x + o1.y * o2.y
    }

    override fun subtract(o1: RoutePoint, o2: RoutePoint): RoutePoint {
        // The difference has z set to 0, whereas scale keeps the input z; for example, scaling (2,
        // 3, 5) by 2 gives (4, 6, 5).
        return RoutePoint(o1.x - o2.x, o1.y - o2.y, 0f)
    }

    override fun scale(v: RoutePoint, d: Double): RoutePoint {
        return RoutePoint(v.x * d, v.y * d, v.z)
    }
}
