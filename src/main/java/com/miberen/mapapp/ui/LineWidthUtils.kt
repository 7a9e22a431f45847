package com.miberen.mapapp.ui

/** Line widths stored as seek-bar positions 0..100 over a feature's width range. */
object LineWidthUtils {

    fun encodeWidth(width: Float, min: Float, max: Float): Int =
        if (max <= min) 0 else Math.round((width - min) / (max - min) * 100f).coerceIn(0, 100)

    fun decodeWidth(value: Int, min: Float, max: Float): Float = min + value.coerceIn(0, 100) / 100f * (max - min)
}
