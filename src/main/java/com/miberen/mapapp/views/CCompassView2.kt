/*
 * Draws, through drawCompass, with the heading, course, distance and paints of CompassViewBase: a
 * circle with eight ticks turned against heading and letters on every second tick, plus, while
 * destinationVisible is true, an arrow turned further by course and the distance at the centre.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

/** A round compass rose turning with the heading, with an arrow to the destination and its distance. */
class CCompassView2 @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CompassViewBase(ctx, attrs) {

    private val arrow = Path()

    override fun drawCompass(canvas: Canvas, w: Float, h: Float) {
        val cx = w / 2
        val cy = h / 2
        // Leaves a 16 dp margin; a view too small for a positive radius draws nothing.
        val r = Math.min(w, h) / 2 - 16 * density
        if (r <= 0) return
        canvas.drawCircle(cx, cy, r, linePaint)
        canvas.save()
        canvas.rotate(-heading, cx, cy)
        // Eight 45-degree steps: even indices get a long tick and a label from POINTS, odd ones a
        // short tick.
        for (i in 0 until 8) {
            val tick = if (i % 2 == 0) r * 0.15f else r * 0.08f
            canvas.drawLine(cx, cy - r, cx, cy - r + tick, linePaint)
            if (i % 2 == 0) canvas.drawText(POINTS[i], cx, cy - r + tick + textPaint.textSize, textPaint)
            canvas.rotate(45f, cx, cy)
        }
        if (destinationVisible) {
            // The loop's eight turns add up to 360 degrees, so this turn lands on top of the
            // -heading rotation and puts the arrow at course minus heading from the top.
            canvas.rotate(course, cx, cy)
            arrow.reset()
            arrow.moveTo(cx, cy - r * 0.75f)
            arrow.lineTo(cx - r * 0.12f, cy - r * 0.45f)
            arrow.lineTo(cx + r * 0.12f, cy - r * 0.45f)
            arrow.close()
            canvas.drawPath(arrow, fillPaint)
        }
        canvas.restore()
        // Drawn after restore, so this fixed top mark stays still while the rose turns.
        canvas.drawLine(cx, cy - r - 8 * density, cx, cy - r + 4 * density, linePaint)
        if (destinationVisible) canvas.drawText(distanceText, cx, cy + textPaint.textSize / 3, textPaint)
    }
}
