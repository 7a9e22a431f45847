package label

import android.graphics.PointF
import kotlin.math.abs

/**
 * Chooses the side of a point marker for its label, away from the lines to the previous and the
 * next point: 2 above, 4 right, 8 below, 16 left.
 */
class LabelRenderer {

    fun placement(point: PointF, prev: PointF?, next: PointF?): Int {
        // Sum of the unit directions to the neighbours; the label goes to the opposite side.
        var dx = 0f
        var dy = 0f
        for (n in arrayOf(prev, next)) {
            if (n == null) continue
            val vx = n.x - point.x
            val vy = n.y - point.y
            val len = kotlin.math.sqrt(vx * vx + vy * vy)
            if (len > 0f) {
                dx += vx / len
                dy += vy / len
            }
        }
        if (dx == 0f && dy == 0f) return BELOW
        return if (abs(dx) > abs(dy)) {
            if (dx > 0f) LEFT else RIGHT
        } else {
            if (dy > 0f) ABOVE else BELOW
        }
    }

    companion object {
        const val ABOVE = 2
        const val RIGHT = 4
        const val BELOW = 8
        const val LEFT = 16
    }
}
