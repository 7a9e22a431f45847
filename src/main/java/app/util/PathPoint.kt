package app.util

/** A point a [PathPointCalc] computed on a path, stamped with the time it stands for. */
open class PathPoint {
    var timestamp = 0L
    var isValid = false
}

/** Hears of the points a [PathPointCalc] computes. */
fun interface PathListener {
    fun onPathPoint(point: PathPoint)
}
