package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.util.UnitFormatter
import com.miberen.mapapp.MapViewController
import drawing.DrawingContainer
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The map's scale as a range ruler at the bottom left: a round ground distance whose length lies
 * between [minLength] and [maxLength] pixels, split into [segments] alternating parts and lifted
 * [offset] pixels above the bottom edge (see [setRange]).
 */
class RangeOverlay(
    ctx: Context, strokeWidth: Int, private val maxLength: Float, private val offset: Float,
    private val minLength: Float, private val segments: Int,
) : DrawingContainer() {

    private val appContext = ctx.applicationContext
    private val density = ctx.resources.displayMetrics.density
    private var bottomOffset = offset
    private var cachedMpp = Double.NaN
    private var label = ""
    private var length = 0f

    private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; this.strokeWidth = strokeWidth.toFloat(); style = Paint.Style.STROKE }
    private val light = Paint(dark).apply { color = Color.WHITE }
    private val halo = Paint(dark).apply { color = Color.WHITE; this.strokeWidth = strokeWidth + 3f * density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f * density }

    /** The distance from the bottom edge given at creation. */
    fun baseSize(): Float = offset

    /** Sets the distance from the bottom edge; true when it changed. */
    fun setRange(offset: Float): Boolean {
        if (offset == bottomOffset) return false
        bottomOffset = offset
        return true
    }

    /** Metres per pixel differ in the new projection: the ruler is measured again. */
    fun onProjectionChanged() {
        cachedMpp = Double.NaN
    }

    override fun getTitle(ctx: Context): String = "Scale"

    override fun drawOverlay(c: Canvas, mapView: MapViewController, drawTarget: DrawTarget, matrix: Matrix?) {
        val mpp = mapView.metersPerPixel
        if (mpp <= 0.0 || mpp.isNaN()) return
        if (mpp != cachedMpp) measure(mpp)
        val x = 12f * density
        val y = c.height - bottomOffset
        c.drawLine(x, y, x + length, y, halo)
        val part = length / segments.coerceAtLeast(1)
        for (i in 0 until segments.coerceAtLeast(1)) {
            c.drawLine(x + i * part, y, x + (i + 1) * part, y, if (i % 2 == 0) dark else light)
        }
        val tick = 5f * density
        c.drawLine(x, y, x, y - tick, dark)
        c.drawLine(x + length, y, x + length, y - tick, dark)
        c.drawText(label, x + 3f * density, y - tick, text)
    }

    private fun measure(mpp: Double) {
        cachedMpp = mpp
        var meters = niceDistance(maxLength * mpp)
        if (meters / mpp < minLength) meters = niceDistance(minLength * mpp * 2)
        length = (meters / mpp).toFloat()
        label = UnitFormatter.formatDistance(meters, null).formatWithUnit(appContext)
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
