package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** Draws the map symbol of one legend entry: a line sample, a point or a filled area. */
class MapLegendView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class MapLegendMode { LINE, POINT, AREA }

    var type = MapLegendMode.LINE
        set(value) { field = value; invalidate() }
    var lineColor = Color.RED
    var lineWidth = 3f * resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val l = paddingLeft.toFloat()
        val t = paddingTop.toFloat()
        paint.color = lineColor
        when (type) {
            MapLegendMode.LINE -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = lineWidth
                path.reset()
                path.moveTo(l + lineWidth, t + h * 0.75f)
                path.lineTo(l + w * 0.4f, t + h * 0.3f)
                path.lineTo(l + w * 0.65f, t + h * 0.6f)
                path.lineTo(l + w - lineWidth, t + h * 0.25f)
                canvas.drawPath(path, paint)
            }
            MapLegendMode.POINT -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(l + w / 2, t + h / 2, minOf(w, h) / 4, paint)
            }
            MapLegendMode.AREA -> {
                paint.style = Paint.Style.FILL
                paint.alpha = 96
                canvas.drawRect(l, t, l + w, t + h, paint)
                paint.alpha = 255
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = lineWidth
                canvas.drawRect(l, t, l + w, t + h, paint)
            }
        }
    }
}
