/*
 * Crops a bitmap to its centred square and scales it to the requested edge. A rectangular
 * thumbnail is that square as is; a circular one is painted through a clamped bitmap shader as a
 * circle on a new ARGB bitmap.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

/** Cuts list thumbnails into their shape. */
object ThumbnailCreator {

    enum class Shape { Circular, Rectangular }

    /** A [size]-pixel square copy of the middle of [src], cut to [shape]. */
    fun create(src: Bitmap, size: Int, shape: Shape): Bitmap {
        val side = minOf(src.width, src.height)
        // For a 200×100 source, side is 100 and the crop starts at x 50, y 0.
        val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val scaled = if (side == size) square else Bitmap.createScaledBitmap(square, size, size, true)
        if (shape == Shape.Rectangular) return scaled
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }
}
