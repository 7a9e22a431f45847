package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import kotlin.math.max

/**
 * A one-line text on a filled background (rectangle, rounded rectangle or circle) drawn at a
 * screen point. [hAlign]/[vAlign] place it beside the point the way [MultilineLabel] does; CENTER
 * on both centres it on the point.
 */
class TextMarker @JvmOverloads constructor(
    ctx: Context,
    typeface: Typeface?,
    textSize: Float,
    textColor: Int,
    backgroundColor: Int,
    private val hAlign: HAlign = HAlign.CENTER,
    private val vAlign: VAlign = VAlign.CENTER,
) {
    private val padding = 3f * ctx.resources.displayMetrics.density

    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize
        color = textColor
        textAlign = Paint.Align.CENTER
        if (typeface != null) this.typeface = typeface
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }

    /** Outline drawn around the background; none when null. */
    var borderPaint: Paint? = null

    /** Background shape; null draws a rectangle with [cornerRadius]. */
    var shape: LabelUtils.LabelShape? = null
        set(value) {
            field = value
            measure()
        }
    var cornerRadius = 0f

    @set:JvmName("assignText")
    var text: CharSequence = ""
        set(value) {
            field = value
            measure()
        }

    /** Size of the marker including padding, at the origin. */
    val bounds = Rect()

    /** Distance kept between the point and the marker, along the side it is aligned to. */
    private var offset = 0f
    private val box = RectF()

    fun setText(t: CharSequence?) {
        text = t ?: ""
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
        measure()
    }

    /** The text follows the overlay's base size. */
    fun setBaseSize(size: Float) = setTextSize(size)

    fun setScale(size: Float) = setTextSize(size)

    fun setPositionY(offset: Float) {
        this.offset = offset
    }

    private fun measure() {
        val fm = textPaint.fontMetrics
        var w = textPaint.measureText(text, 0, text.length) + 2 * padding
        var h = fm.descent - fm.ascent + 2 * padding
        if (shape == LabelUtils.LabelShape.Circle) {
            w = max(w, h)
            h = w
        }
        bounds.set(0, 0, w.toInt(), h.toInt())
    }

    /** Draws the marker at ([x], [y]) turned by [rotation] degrees about that point. */
    fun draw(canvas: Canvas, x: Float, y: Float, rotation: Float) {
        canvas.save()
        canvas.rotate(rotation, x, y)
        draw(canvas, x, y)
        canvas.restore()
    }

    fun draw(canvas: Canvas, x: Float, y: Float) {
        if (text.isEmpty()) return
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        val dx = if (vAlign == VAlign.CENTER) offset else 0f
        val dy = if (vAlign == VAlign.CENTER) 0f else offset
        val left = when (hAlign) {
            HAlign.LEFT -> x - w - dx
            HAlign.CENTER -> x - w / 2f
            HAlign.RIGHT -> x + dx
        }
        val top = when (vAlign) {
            VAlign.TOP -> y - h - dy
            VAlign.CENTER -> y - h / 2f
            VAlign.BOTTOM -> y + dy
        }
        box.set(left, top, left + w, top + h)
        val radius = when (shape) {
            LabelUtils.LabelShape.Circle -> w / 2f
            else -> cornerRadius
        }
        canvas.drawRoundRect(box, radius, radius, bgPaint)
        borderPaint?.let { canvas.drawRoundRect(box, radius, radius, it) }
        val fm = textPaint.fontMetrics
        canvas.drawText(text, 0, text.length, box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2f, textPaint)
    }
}
