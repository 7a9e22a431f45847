/*
 * Follows progress along a list of route points. On construction, each route instruction is
 * attached to the point at its end or start index, depending on the route's reference mode.
 * updatePosition records the current point together with its projection and the segment from the
 * previous point; projections are cached per point. markPassed flags earlier points as passed,
 * getLastWaypointIndex finds the last passed one, and getNextInstruction reports the following
 * point or that the end is reached.
 */
package navigation

import android.location.Location
import geo.BoundingBox
import app.routing.model.DestinationPoint
import geo.GeoPoint3
import app.routing.model.InstructionReferenceMode
import model.RouteInfo
import app.routing.model.RouteInstruction
import app.routing.model.RouteProjection
import app.util.DestinationCalculator

class RouteTracker(
    val routeInfo: RouteInfo,
    val bbox: BoundingBox,
    val routePoints: List<RoutePoint>,
    val totalDistance: Double,
    val routeInstructions: List<RouteInstruction>?
) {

    companion object

    private val routeLocator = DestinationCalculator()

    /**
     * location reads this during construction, so it holds a Location built from the last point's
     * coordinates as they were then.
     */
    private val locationLazy: Location by lazy {
        Location("").apply {
            latitude = lastPoint.latitude
            longitude = lastPoint.longitude
        }
    }

    /**
     * The location of the last route point.
     */
    val location: Location = locationLazy

    val lastPoint: RoutePoint get() = routePoints.last()

    /**
     * The start point of the given route.
     */
    val firstPoint: RoutePoint
        get() = routePoints.first()

    /**
     * The current location on the route.
     */
    var currentPoint: RoutePoint = routePoints.first()
        private set

    /**
     * The current projection on the route.
     */
    var currentProjection: RouteProjection? = null
        private set

    /**
     * The current route segment.
     */
    private var currentSegment: DestinationPoint? = null

    var listener: GeoPoint3? = null

    /**
     * Keyed by RoutePoint, so lookups rely on RoutePoint equality; entries are only added, never
     * removed.
     */
    private val projectionCache = HashMap<RoutePoint, RouteProjection>()

    init {
        if (routePoints.isEmpty()) {
            throw IllegalArgumentException("The given route is empty !")
        }

        if (!routeInstructions.isNullOrEmpty()) {
            for (instruction in routeInstructions) {
                val pindex = if (routeInfo.referenceMode == InstructionReferenceMode.EndSegment) {
                    instruction.endIndex
                } else {
                    instruction.startIndex
                }
                // Index 0 is skipped along with out-of-range indexes, so an instruction that
                // refers to the first point is never attached.
                if (pindex > 0 && pindex < routePoints.size) {
                    val p = routePoints[pindex]
                    p.instruction = instruction
                }
            }
        }
    }

    fun getLastWaypointIndex(): Int {
        val last = routePoints.lastOrNull {
            it.isPassed
        }
        // Returns -1 when no point is passed. indexOf returns the position of the first point
        // equal to the last passed one.
        return last?.let { routePoints.indexOf(it) } ?: -1
    }

    /**
     * Provides information about the point following the given one, if any.
     */
    fun getNextInstruction(currentPoint: RoutePoint): PointState {
        val currentIndex = routePoints.indexOf(currentPoint)
        // An unknown point (index -1) and the last point both produce a last-point state with no
        // nextPoint.
        val state = if (currentIndex < 0 || currentIndex >= routePoints.size - 1) {
            PointState(true)
        } else {
            val next = routePoints[currentIndex + 1]
            PointState().apply {
                this.nextPoint = next
            }
        }
        return state
    }

    /**
     * Get the route projection.
     */
    fun projectPoint(routePoint: RoutePoint): RouteProjection? {
        // A cached projection is returned directly. A null projection is never cached, so it is
        // recomputed on every call.
        val existing = projectionCache[routePoint]
        if (existing != null)
            return existing

        var p1: DestinationPoint?
        var prev: RoutePoint? = null
        var next: RoutePoint? = null
        val index = routePoints.indexOf(routePoint)
        if (index >= 0 && index < routePoints.size) {
            if (index > 0) {
                prev = routePoints[index - 1]
            }
            if (index < routePoints.size - 1) {
                next = routePoints[index + 1]
            }
            p1 = routeLocator.projectOntoSegment(
                prev,
                routePoint,
                next,
                30.0
            )
            var result: RouteProjection? = null
            p1?.let {
                result = RouteProjection(it)
                projectionCache[routePoint] = result!!
                // For the first point there is no previous point, so the distance to the next
                // point is stored instead; for every other point, the previous point is kept.
                if (prev == null) {
                    result!!.distanceToNext = routeLocator.distance(next!!, routePoint)
                } else {
                    result!!.previousPoint = prev
                }
            }
            return result
        }
        return null
    }

    private fun findSegment(routePoint: RoutePoint): DestinationPoint? {
        // Null for the first point or a point not in the route, since neither has a previous
        // point.
        val prev = getPreviousPoint(routePoint)
        return prev?.let {
            DestinationPoint(
                PointConverter.toGeoPoint(it),
                PointConverter.toGeoPoint(routePoint)
            )
        }
    }

    /**
     * Find the previous point.
     */
    fun getPreviousPoint(routePoint: RoutePoint): RoutePoint? {
        return routePoints.indexOf(routePoint).let { index ->
            if (index > 0) routePoints[index - 1] else null
        }
    }

    /**
     * Mark the points before the given one as passed, back to the last passed one.
     * @param point The current point.
     */
    fun markPassed(point: RoutePoint) {
        // For points 0 to 5 where point 1 is already passed, marking point 4 flags 3 and 2, then
        // stops at 1 and leaves 0 untouched.
        val index = routePoints.indexOf(point)
        if (index == -1) {
            return
        }
        if (index > 0) {
            for (i in index - 1 downTo 0) {
                val tmpPt = routePoints[i]
                if (tmpPt.isPassed) {
                    break
                }
                tmpPt.isPassed = true
            }
        }
    }

    /**
     * Update current position.
     */
    fun updatePosition(routePoint: RoutePoint) {
        // The projection and segment are computed from the new point before currentPoint changes,
        // so all three always describe the same point.
        currentProjection = projectPoint(routePoint)
        currentSegment = findSegment(routePoint)
        currentPoint = routePoint
    }

    /**
     * The state of a point on the route: whether it is the last one,
     * otherwise its [next point][nextPoint].
     */
    class PointState(
        val isLastPoint: Boolean = false
    ) {

        /**
         * The next point.
         */
        var nextPoint: RoutePoint? = null
    }
}
