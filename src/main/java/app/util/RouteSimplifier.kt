package app.util

import geo.GeoPoint
import geo.GeoPoint3
import kotlin.math.PI
import kotlin.math.cos

/**
 * Douglas-Peucker simplification of a point list: keeps the points that lie farther than a tolerance
 * in metres from the line through the points kept around them. [foot] is reused for the nearest
 * point on each segment, so one instance must not run concurrently.
 */
class RouteSimplifier(private val strategy: Strategy, private val foot: GeoPoint) {

    /** How far a point lies from a segment. */
    abstract class Strategy {
        /** Metres from [p] to the segment [a]-[b]; [foot] receives the nearest point on it. */
        abstract fun distanceToSegment(p: GeoPoint3, a: GeoPoint3, b: GeoPoint3, foot: GeoPoint): Double

        /** Projects onto the segment in a local flat frame at [a], then measures on the sphere. */
        class DefaultStrategy : Strategy() {
            override fun distanceToSegment(p: GeoPoint3, a: GeoPoint3, b: GeoPoint3, foot: GeoPoint): Double {
                val scaleX = cos(a.latitude * PI / 180.0)
                val dx = (b.longitude - a.longitude) * scaleX
                val dy = b.latitude - a.latitude
                val lenSq = dx * dx + dy * dy
                val t = if (lenSq == 0.0) 0.0 else
                    (((p.longitude - a.longitude) * scaleX * dx + (p.latitude - a.latitude) * dy) / lenSq).coerceIn(0.0, 1.0)
                foot.set(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude))
                return RouteMetrics.distance(p, foot)
            }
        }
    }

    /** The points of [points] kept at [tolerance] metres; the first and last are always kept. */
    fun <T : GeoPoint3> simplify(tolerance: Float, points: List<T>): ArrayList<T> {
        if (points.size < 3) return ArrayList(points)
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true
        val stack = ArrayDeque<IntArray>()
        stack.addLast(intArrayOf(0, points.size - 1))
        while (stack.isNotEmpty()) {
            val (first, last) = stack.removeLast()
            var maxDist = -1.0
            var maxIdx = -1
            for (i in first + 1 until last) {
                val d = strategy.distanceToSegment(points[i], points[first], points[last], foot)
                if (d > maxDist) {
                    maxDist = d
                    maxIdx = i
                }
            }
            if (maxIdx >= 0 && maxDist > tolerance) {
                keep[maxIdx] = true
                stack.addLast(intArrayOf(first, maxIdx))
                stack.addLast(intArrayOf(maxIdx, last))
            }
        }
        return points.filterIndexedTo(ArrayList()) { i, _ -> keep[i] }
    }
}
