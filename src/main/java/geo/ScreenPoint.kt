package geo

import android.graphics.PointF

/**
 * A reusable point in screen pixels.
 */
class ScreenPoint(x: Float = 0f, y: Float = 0f) : PointF(x, y) {

    fun copyFrom(other: PointF): ScreenPoint {
        set(other)
        return this
    }
}
