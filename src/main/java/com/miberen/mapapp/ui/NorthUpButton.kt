package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** A compass needle showing the map heading; in north-up mode it stays pointing up. */
class NorthUpButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(ctx, attrs) {

    private var heading = 0f
    private var northUp = true
    private val north = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val south = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val path = Path()

    fun setNorthUpMode(northUp: Boolean) {
        this.northUp = northUp
        invalidate()
    }

    fun isNorthUpMode() = northUp

    fun setHeading(heading: Float) {
        this.heading = heading
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(width, height) * 0.35f
        canvas.save()
        canvas.rotate(if (northUp) 0f else -heading, cx, cy)
        path.reset()
        path.moveTo(cx, cy - r)
        path.lineTo(cx + r / 3f, cy)
        path.lineTo(cx - r / 3f, cy)
        path.close()
        canvas.drawPath(path, north)
        path.reset()
        path.moveTo(cx, cy + r)
        path.lineTo(cx + r / 3f, cy)
        path.lineTo(cx - r / 3f, cy)
        path.close()
        canvas.drawPath(path, south)
        canvas.restore()
    }
}
