package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils

/** Draws a one-line map label on a rounded background, cut with an ellipsis at the maximum width. */
class LabelPainter(ctx: Context) {

    private val density = ctx.resources.displayMetrics.density
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12f * ctx.resources.displayMetrics.scaledDensity
        color = 0xff000000.toInt()
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xccffffff.toInt() }
    private val padH = 4f * density
    private val padV = 2f * density
    private var maxWidth = Float.MAX_VALUE
    private var cornerRadius = 0f
    private val box = RectF()

    fun setTextColor(color: Int) { textPaint.color = color }
    fun setBackgroundColor(color: Int) { bgPaint.color = color }
    fun setMaxWidth(w: Float) { maxWidth = w }
    fun setTextSize(size: Float) { textPaint.textSize = size }
    fun setCornerRadius(r: Int) { cornerRadius = r.toFloat() }

    /** Height of one label line without padding. */
    fun getLineHeight(): Float = textPaint.fontMetrics.let { it.descent - it.ascent }

    private fun fit(text: String): String =
        TextUtils.ellipsize(text, textPaint, (maxWidth - 2 * padH).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()

    /** Sets [out] to the label's size at the origin. */
    fun measure(text: String, out: Rect) {
        val w = textPaint.measureText(fit(text)) + 2 * padH
        val h = getLineHeight() + 2 * padV
        out.set(0, 0, Math.ceil(w.toDouble()).toInt(), Math.ceil(h.toDouble()).toInt())
    }

    /** Draws the label centred on [x] with its bottom edge on [y]. */
    fun draw(canvas: Canvas, text: String, x: Float, y: Float) {
        val shown = fit(text)
        val w = textPaint.measureText(shown) + 2 * padH
        val h = getLineHeight() + 2 * padV
        box.set(x - w / 2f, y - h, x + w / 2f, y)
        val r = cornerRadius.coerceAtMost(h / 2f)
        canvas.drawRoundRect(box, r, r, bgPaint)
        canvas.drawText(shown, x - (w / 2f) + padH, y - padV - textPaint.fontMetrics.descent, textPaint)
    }
}
