package app.util

import kotlin.math.floor

object ColorUtil {
    private const val MAX_LEVEL = 3

    /** The colour level 0..3 for a fraction scaled to 0..3; values outside (and NaN) are clamped. */
    fun fractionToColor(fraction: Float): Int =
        if (fraction.isNaN()) 0 else floor(fraction).toInt().coerceIn(0, MAX_LEVEL)
}
