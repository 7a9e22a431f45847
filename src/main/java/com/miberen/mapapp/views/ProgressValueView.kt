/*
 * Draws a full ring in colorRemain, then an arc in colorDone from the top clockwise over the
 * clamped share, with the truncated whole percent in the centre. For example, 25 sweeps 90° to
 * three o'clock, and 99.9 shows 99. The properties are only read while drawing.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** A ring that fills clockwise with [currentProgress] (0 to 100) and shows the whole percent in its middle. */
class ProgressValueView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /** Done share in percent; NaN shows as 0. */
    var currentProgress = 0.0

    /** The colour of the part still to do. */
    var colorRemain = Color.LTGRAY

    var colorDone = 0xFF2E7D32.toInt()

    private val density = resources.displayMetrics.density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8 * density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 22 * density }
    private val oval = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 96 dp unless the parent fixes or limits the size.
        val def = (96 * density).toInt()
        val w = resolveSize(def, widthMeasureSpec)
        val h = resolveSize(def, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val p = if (currentProgress.isNaN()) 0.0 else currentProgress.coerceIn(0.0, 100.0)
        // The stroke is centred on the arc, so the radius leaves room for it inside the view.
        val r = min(width, height) / 2f - ring.strokeWidth
        oval.set(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r)
        ring.color = colorRemain
        canvas.drawArc(oval, 0f, 360f, false, ring)
        ring.color = colorDone
        canvas.drawArc(oval, -90f, (p * 3.6).toFloat(), false, ring)
        text.color = colorDone
        // Moving the baseline by half of ascent plus descent centres the digits vertically.
        canvas.drawText(p.toInt().toString(), width / 2f, height / 2f - (text.ascent() + text.descent()) / 2, text)
    }
}
