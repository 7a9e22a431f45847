package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import kotlin.math.roundToInt

/** The heading as a number of degrees and its compass point, and the course to the destination. */
class NumericCompassView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CompassViewBase(ctx, attrs) {

    override fun drawCompass(canvas: Canvas, w: Float, h: Float) {
        val deg = heading.roundToInt() % 360
        val size = textPaint.textSize
        textPaint.textSize = Math.min(h / 3, w / 4)
        canvas.drawText("$deg° ${POINTS[((deg + 22) % 360) / 45]}", w / 2, h / 2 + textPaint.textSize / 3, textPaint)
        textPaint.textSize = size
        if (destinationVisible) {
            canvas.drawText("→ ${course.roundToInt() % 360}°  $distanceText", w / 2, h - 4 * density, textPaint)
        }
    }
}
