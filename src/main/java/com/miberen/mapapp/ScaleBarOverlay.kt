package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import drawing.DrawingContainer
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** The map scale: a bar of a round ground distance at the bottom left, lifted by [setRange]. */
class ScaleBarOverlay(ctx: Context) : DrawingContainer() {

    private val density = ctx.resources.displayMetrics.density
    private var bottomOffset = baseSize()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
    }
    private val halo = Paint(line).apply {
        color = Color.WHITE
        strokeWidth = 5f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12f * density
    }

    /** The default distance of the bar from the bottom edge, in pixels. */
    fun baseSize(): Float = 16f * density

    /** Sets the distance from the bottom edge; true when it changed. */
    fun setRange(offset: Float): Boolean {
        if (offset == bottomOffset) return false
        bottomOffset = offset
        return true
    }

    override fun getTitle(ctx: Context): String = "Scale bar"

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val mpp = mapView.metersPerPixel
        if (mpp <= 0.0 || mpp.isNaN()) return
        val maxMeters = c.width / 3.0 * mpp
        val meters = niceDistance(maxMeters)
        val length = (meters / mpp).toFloat()
        val x = 12f * density
        val y = c.height - bottomOffset
        val tick = 6f * density
        for (p in arrayOf(halo, line)) {
            c.drawLine(x, y, x + length, y, p)
            c.drawLine(x, y, x, y - tick, p)
            c.drawLine(x + length, y, x + length, y - tick, p)
        }
        val label = if (meters >= 1000) "${(meters / 1000).let { if (it % 1 == 0.0) it.toInt().toString() else it.toString() }} km"
        else "${meters.toInt()} m"
        c.drawText(label, x + 4f * density, y - tick, text)
    }

    /** The largest 1, 2 or 5 times a power of ten not above [max]. */
    private fun niceDistance(max: Double): Double {
        val pow = 10.0.pow(floor(log10(max)))
        return when {
            max >= 5 * pow -> 5 * pow
            max >= 2 * pow -> 2 * pow
            else -> pow
        }
    }
}
