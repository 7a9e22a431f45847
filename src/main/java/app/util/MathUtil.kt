package app.util

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

object MathUtil {

    /** Rounds to [decimals] decimal places, e.g. round(1.23456, 2) gives 1.23. */
    @JvmStatic
    fun round(value: Double, decimals: Int): Double {
        val f = 10.0.pow(decimals)
        return Math.round(value * f) / f
    }

    @JvmStatic
    fun roundDecimals(value: Double, decimals: Int) = round(value, decimals)

    /** The largest multiple of [step] not above [value]. */
    @JvmStatic
    fun floorToStep(value: Double, step: Double) = floor(value / step) * step

    /** The smallest multiple of [step] not below [value]. */
    @JvmStatic
    fun ceilToStep(value: Double, step: Double) = ceil(value / step) * step

    @JvmStatic
    fun roundDownTo(value: Double, step: Double) = floorToStep(value, step)

    @JvmStatic
    fun roundUpTo(value: Double, step: Double) = ceilToStep(value, step)

    /** The decimal exponent of [value]: 0.37 gives -1, 250.0 gives 2; 0 gives 0. */
    @JvmStatic
    fun magnitude(value: Double): Int = if (value == 0.0) 0 else floor(log10(abs(value))).toInt()

    @JvmStatic
    fun exponentOf(value: Double) = magnitude(value)

    /** Wraps a tile index into 0 until [count], e.g. -1 with 4 tiles gives 3. */
    @JvmStatic
    fun wrapIndex(index: Long, count: Int): Long = Math.floorMod(index, count.toLong())
}
