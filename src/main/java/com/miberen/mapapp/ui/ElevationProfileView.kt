/*
 * Draws a ChartData series scaled to the view. x runs from 0 to maxX across the full width; y runs
 * from minY over 90% of the height, above a strip kept for the caption. The line is stroked first,
 * then the same path is closed along the bottom and filled. Without usable data only a dash is
 * drawn.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.util.Measurement
import app.util.UnitFormatter
import track.ChartData

/** The elevation profile of a route or track, filled below the line, with a caption such as the ascent still ahead. */
class ElevationProfileView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var chart: ChartData? = null
    private var caption = ""
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(120, 60, 140, 60) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.rgb(30, 100, 30)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * density
    }
    private val path = Path()
    private val unit = Measurement()

    /** Shows the profile of [points] (route or track points), or [data] when it is given. */
    fun setProfile(points: List<*>, data: ChartData?) {
        chart = data ?: ChartData.fromPoints(points)
        invalidate()
    }

    /** The caption: the ascent still ahead, metres. */
    fun setElevation(ctx: Context, meters: Double) {
        // Does not invalidate, so the new caption shows at the next draw.
        caption = "\u2191 " + UnitFormatter.formatAltitude(meters, unit).formatWithUnit(ctx, Measurement.LabelStyle.SHORT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val c = chart
        val w = width.toFloat()
        // One text size is kept free at the bottom for the caption.
        val h = height.toFloat() - text.textSize
        // Draws only a dash, starting at mid-width, when there are fewer than two points, when
        // maxX (a divisor below) is not positive, or when there is no room.
        if (c == null || c.xs.size < 2 || c.maxX <= 0.0 || h <= 0f) {
            canvas.drawText("--", w / 2, height / 2f, text)
            return
        }
        // A span of at least 10 keeps flat profiles from being stretched. For example, ys from 200
        // to 204 get span 10, so the highest point rises only 4/10 × 0.9 = 36% of h.
        val span = Math.max(c.maxY - c.minY, 10.0)
        path.reset()
        for (i in c.xs.indices) {
            val x = (c.xs[i] / c.maxX * w).toFloat()
            // The factor 0.9 leaves the top tenth free. Subtracting from h flips y so that higher
            // elevations are drawn higher.
            val y = (h - (c.ys[i] - c.minY) / span * h * 0.9).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, line)
        // Runs down to the bottom-right corner, across to the bottom-left and back, so the fill
        // covers the area under the profile.
        path.lineTo(w, h)
        path.lineTo(0f, h)
        path.close()
        canvas.drawPath(path, fill)
        canvas.drawText(caption, 4 * density, height - 2 * density, text)
    }
}
