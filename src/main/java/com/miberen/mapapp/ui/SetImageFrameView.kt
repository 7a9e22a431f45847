package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Shows the frame an image will be cut to: the largest centred rectangle of the aspect ratio, the rest dimmed. */
class SetImageFrameView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /** Width divided by height of the frame. */
    var aspectRatio = 1f
        private set

    val frame = RectF()

    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 2f * ctx.resources.displayMetrics.density
    }
    private val outside = Path()

    fun setAspectRatio(ratio: Float) {
        if (ratio <= 0f) return
        aspectRatio = ratio
        updateFrame()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateFrame()
    }

    private fun updateFrame() {
        if (width == 0 || height == 0) return
        var fw = width.toFloat()
        var fh = fw / aspectRatio
        if (fh > height) {
            fh = height.toFloat()
            fw = fh * aspectRatio
        }
        frame.set((width - fw) / 2f, (height - fh) / 2f, (width + fw) / 2f, (height + fh) / 2f)
        outside.reset()
        outside.fillType = Path.FillType.EVEN_ODD
        outside.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        outside.addRect(frame, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(outside, dimPaint)
        canvas.drawRect(frame, borderPaint)
    }
}
