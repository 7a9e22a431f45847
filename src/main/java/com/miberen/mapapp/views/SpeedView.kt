package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.roundToInt

/**
 * A speedometer: an arc filled up to the speed, on a scale that grows in steps of [STEP] to the
 * highest speed seen, with the number and its unit in the middle.
 */
class SpeedView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var speed = 0f
    private var scaleMax = STEP
    private var unit = ""
    private val density = resources.displayMetrics.density
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }
    private val oval = RectF()

    fun setUnitLabel(label: String) {
        unit = label
    }

    /** The speed in the unit of [setUnitLabel]. */
    fun setSpeed(value: Float) {
        speed = Math.max(0f, value)
        while (speed > scaleMax) scaleMax += STEP
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = Math.min(width, height) / 2f - arcPaint.strokeWidth
        if (r <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        oval.set(cx - r, cy - r, cx + r, cy + r)
        arcPaint.color = Color.LTGRAY
        canvas.drawArc(oval, 135f, 270f, false, arcPaint)
        arcPaint.color = Color.rgb(0, 120, 200)
        canvas.drawArc(oval, 135f, 270f * speed / scaleMax, false, arcPaint)
        textPaint.textSize = r * 0.6f
        canvas.drawText(speed.roundToInt().toString(), cx, cy + textPaint.textSize / 3, textPaint)
        textPaint.textSize = r * 0.22f
        canvas.drawText(unit, cx, cy + r * 0.7f, textPaint)
    }

    companion object {
        const val STEP = 20f
    }
}
