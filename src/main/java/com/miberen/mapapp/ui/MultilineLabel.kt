package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * A text of several lines drawn on a map at an anchor point, wrapped at a maximum width, on an
 * optional background (plain, rounded, or with an arrow pointing at the anchor).
 */
class MultilineLabel(
    ctx: Context,
    typeface: Typeface?,
    textSize: Float,
    textColor: Int,
    backgroundColor: Int,
    private val alignment: Layout.Alignment,
    private var hAlign: HAlign,
    private var vAlign: VAlign,
    padding: Float = 4f * ctx.resources.displayMetrics.density,
) {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize
        color = textColor
        if (typeface != null) this.typeface = typeface
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private var borderPaint: Paint? = null
    private var style = LabelUtils.LabelStyle.Rect
    private var padH = padding
    private var padV = padding
    private var cornerRadius = 0f
    private var fillBackground = true
    private var maxWidth = Float.MAX_VALUE
    private var text: CharSequence = ""
    private var layout: StaticLayout? = null
    private val box = RectF()
    private val path = Path()

    fun setStyle(style: LabelUtils.LabelStyle) { this.style = style }
    fun setBorderPaint(paint: Paint?) { borderPaint = paint }
    fun setPaddingHorizontal(p: Float) { padH = p; layout = null }
    fun setPaddingVertical(p: Float) { padV = p }
    fun setCornerRadius(r: Float) { cornerRadius = r }
    fun setFillBackground(fill: Boolean) { fillBackground = fill }
    fun setVerticalAlign(v: VAlign) { vAlign = v }
    fun setHorizontalAlign(h: HAlign) { hAlign = h }

    fun setMaxWidth(w: Float) {
        maxWidth = w
        layout = null
    }

    fun setText(text: CharSequence?) {
        this.text = text ?: ""
        layout = null
    }

    private fun layout(): StaticLayout = layout ?: run {
        val natural = text.split('\n').maxOfOrNull { textPaint.measureText(it) } ?: 0f
        val w = natural.coerceAtMost(maxWidth - 2 * padH).coerceAtLeast(1f).toInt() + 1
        StaticLayout.Builder.obtain(text, 0, text.length, textPaint, w).setAlignment(alignment).build()
            .also { layout = it }
    }

    /** Width and height of the label including padding (without an arrow). */
    fun measure(out: RectF): RectF {
        val l = layout()
        out.set(0f, 0f, l.width + 2 * padH, l.height + 2 * padV)
        return out
    }

    /** Draws the label placed relative to the anchor ([x], [y]) by its alignments. */
    fun draw(canvas: Canvas, x: Float, y: Float) {
        if (text.isEmpty()) return
        val l = layout()
        measure(box)
        val arrow = if (style == LabelUtils.LabelStyle.RectWithArrow && vAlign != VAlign.CENTER) padV else 0f
        val left = when (hAlign) {
            HAlign.LEFT -> x - box.width()
            HAlign.CENTER -> x - box.width() / 2f
            HAlign.RIGHT -> x
        }
        val top = when (vAlign) {
            VAlign.TOP -> y - box.height() - arrow
            VAlign.CENTER -> y - box.height() / 2f
            VAlign.BOTTOM -> y + arrow
        }
        box.offsetTo(left, top)
        val radius = if (style == LabelUtils.LabelStyle.Rect) 0f else cornerRadius
        LabelUtils.outline(path, box, radius, arrow, x, y)
        if (fillBackground) canvas.drawPath(path, bgPaint)
        borderPaint?.let { canvas.drawPath(path, it) }
        canvas.save()
        canvas.translate(box.left + padH, box.top + padV)
        l.draw(canvas)
        canvas.restore()
    }
}
