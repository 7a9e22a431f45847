package track

import android.location.Location
import geo.GeoPoint
import geo.GeoPoint3

/** Chart data of a route or track: the elevation profile, the distance from the start (x, metres) and the altitude (y, metres) of each point. */
class ChartData(val xs: DoubleArray, val ys: DoubleArray) {

    val maxX get() = xs.lastOrNull() ?: 0.0
    val minY get() = ys.minOrNull() ?: 0.0
    val maxY get() = ys.maxOrNull() ?: 0.0

    companion object {
        /** The profile of [points]; entries that are not [GeoPoint3]s are left out. */
        fun fromPoints(points: List<*>): ChartData {
            val geo = points.filterIsInstance<GeoPoint3>()
            val xs = DoubleArray(geo.size)
            val ys = DoubleArray(geo.size)
            val out = FloatArray(1)
            for (i in geo.indices) {
                if (i > 0) {
                    val a = geo[i - 1]
                    val b = geo[i]
                    Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out)
                    xs[i] = xs[i - 1] + out[0]
                }
                ys[i] = (geo[i] as? GeoPoint)?.alt?.toDouble() ?: 0.0
            }
            return ChartData(xs, ys)
        }
    }
}
