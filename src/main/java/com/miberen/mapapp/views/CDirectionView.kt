/*
 * Draws, through drawCompass, an arrowhead turned by course minus heading around a centre raised
 * by half a text line, and the distance text along the bottom edge; without a destination only
 * "--" is drawn in the middle.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

/**
 * An arrow pointing at the destination relative to the direction of travel (straight up: straight
 * ahead), with the distance below it.
 */
class CDirectionView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CompassViewBase(ctx, attrs) {

    private val arrow = Path()

    override fun drawCompass(canvas: Canvas, w: Float, h: Float) {
        if (!destinationVisible) {
            canvas.drawText("--", w / 2, h / 2, textPaint)
            return
        }
        val cx = w / 2
        val cy = h / 2 - textPaint.textSize / 2
        // Two text lines are taken off the height first; e.g. w 200, h 200, 20 px text and density
        // 1 give r = min(200, 160) / 2 - 4 = 76.
        val r = Math.min(w, h - textPaint.textSize * 2) / 2 - 4 * density
        // A view too small for the arrow still gets the distance text.
        if (r > 0) {
            canvas.save()
            canvas.rotate(course - heading, cx, cy)
            arrow.reset()
            arrow.moveTo(cx, cy - r)
            arrow.lineTo(cx + r * 0.6f, cy + r * 0.8f)
            arrow.lineTo(cx, cy + r * 0.4f)
            arrow.lineTo(cx - r * 0.6f, cy + r * 0.8f)
            arrow.close()
            canvas.drawPath(arrow, fillPaint)
            canvas.restore()
        }
        canvas.drawText(distanceText, w / 2, h - 4 * density, textPaint)
    }
}
