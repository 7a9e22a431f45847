/*
 * Holds the compass state shared by its subclasses and eases the drawn heading towards the last
 * orientation received. The CourseView setters only store values. onDraw moves heading one step,
 * calls the subclass's drawCompass with the view size, and asks for another frame while that step
 * was larger than half a degree, so isAnimating reports the state of the last drawn frame.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import android.widget.FrameLayout
import app.util.Measurement
import geo.LocationSource

/**
 * Base of the compass-like fields: it keeps the heading (turning towards a new one in steps), the
 * course and distance to the destination, and draws through [drawCompass] below its children.
 */
abstract class CompassViewBase @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), CourseView, BindableView {

    /** The heading drawn now, degrees; it follows [targetHeading]. */
    protected var heading = 0f
        private set
    private var targetHeading = 0f
    protected var course = 0f
        private set
    protected var destinationVisible = false
        private set
    protected var distanceText = ""
        private set
    private var animating = false

    protected val density = resources.displayMetrics.density
    protected val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.DKGRAY
    }
    protected val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 14 * density
    }

    init {
        // FrameLayout skips onDraw by default; without this drawCompass would not be called.
        setWillNotDraw(false)
    }

    override fun setCourseToDestination(course: Float) {
        this.course = course
    }

    override fun setDistanceLabel(distance: Measurement) {
        distanceText = distance.formatWithUnit(context, Measurement.LabelStyle.SHORT)
    }

    override fun setDestinationVisible(visible: Boolean) {
        destinationVisible = visible
    }

    override fun hasFixedOrientation() = false

    override fun setOrientation(orientation: LocationSource) {
        // Brings any bearing into 0 to 360, since Kotlin's % keeps the sign: −30 gives (−30 + 360)
        // % 360 = 330.
        targetHeading = (orientation.bearing % 360f + 360f) % 360f
    }

    override fun isAnimating() = animating

    override fun bindTo(source: View) {
        // Copies the full state, including a heading still in motion, so the copy continues the
        // same turn.
        if (source !is CompassViewBase) return
        findViewById<View>(R.id.btnClose)?.visibility = View.VISIBLE
        heading = source.heading
        targetHeading = source.targetHeading
        course = source.course
        destinationVisible = source.destinationVisible
        distanceText = source.distanceText
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The shorter way round, a third of the rest per frame.
        val delta = ((targetHeading - heading + 540f) % 360f) - 180f
        // Example: heading 350, target 10 gives delta = (10 − 350 + 540) % 360 − 180 = 20, so
        // heading becomes (350 + 6.67 + 360) % 360 ≈ 356.67; once within half a degree it snaps to
        // the target.
        animating = Math.abs(delta) > 0.5f
        heading = if (animating) (heading + delta / 3f + 360f) % 360f else targetHeading
        drawCompass(canvas, width.toFloat(), height.toFloat())
        // Each frame schedules the next, so the turn only advances while the view is being drawn.
        if (animating) postInvalidateOnAnimation()
    }

    protected abstract fun drawCompass(canvas: Canvas, w: Float, h: Float)

    companion object {
        val POINTS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    }
}
