package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/**
 * A compass tape: the directions within [SPAN] degrees around the heading run across the view, the
 * heading at the centre mark; the destination shows as a marker on the tape (or at the edge it lies
 * beyond) with its distance.
 */
abstract class FlatCompassViewBase @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    CompassViewBase(ctx, attrs) {

    override fun drawCompass(canvas: Canvas, w: Float, h: Float) {
        val cy = h / 2
        val pxPerDeg = w / SPAN
        val first = Math.floor((heading - SPAN / 2) / 15.0).toInt() * 15
        var deg = first
        while (deg <= heading + SPAN / 2) {
            val x = w / 2 + (deg - heading) * pxPerDeg
            val norm = ((deg % 360) + 360) % 360
            if (norm % 45 == 0) {
                canvas.drawLine(x, cy, x, cy + h * 0.2f, linePaint)
                canvas.drawText(POINTS[norm / 45], x, cy - 4 * density, textPaint)
            } else {
                canvas.drawLine(x, cy, x, cy + h * 0.1f, linePaint)
            }
            deg += 15
        }
        canvas.drawLine(w / 2, cy - h * 0.35f, w / 2, cy + h * 0.35f, fillPaint.apply { strokeWidth = 2 * density })
        if (destinationVisible) {
            val off = ((course - heading + 540f) % 360f) - 180f
            val x = (w / 2 + off * pxPerDeg).coerceIn(6 * density, w - 6 * density)
            canvas.drawCircle(x, cy + h * 0.3f, 5 * density, fillPaint)
            canvas.drawText(distanceText, w / 2, h - 4 * density, textPaint)
        }
    }

    companion object {
        const val SPAN = 120f
    }
}
