/*
 * Draws its image through one matrix combined from two parts: a base matrix that fits and centres
 * the drawable, and a zoom matrix that the gestures edit in view pixels. Every touch goes to both
 * a scale detector and a gesture detector, and each change rebuilds the draw matrix in
 * applyMatrix. A new drawable or a size change refits the image and drops the zoom.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that zooms with two fingers (1x to [MAX_SCALE]), pans a zoomed image and resets
 * on a double tap. The image starts fitted into the view.
 */
class PinchZoomImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs) {

    fun interface OnScaleListener {
        /** The zoom factor changed by [deltaScale]. */
        fun onScale(deltaScale: Float)
    }

    var onScaleListener: OnScaleListener? = null

    /**
     * Holds the user's pinch and pan, applied after base; reset means no zoom.
     */
    private val zoom = Matrix()
    private val base = Matrix()
    private val drawMatrix = Matrix()
    /**
     * Total zoom factor held in zoom, kept within 1..MAX_SCALE.
     */
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamped target, e.g. scale 4 with a factor of 1.5 gives 6, held at 5, so delta is
            // 5/4 = 1.25; the listener gets the step actually applied, not the raw factor.
            val target = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            val delta = target / scale
            scale = target
            zoom.postScale(delta, delta, detector.focusX, detector.focusY)
            applyMatrix()
            onScaleListener?.onScale(delta)
            return true
        }
    })

    private val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At 1x, panning is refused and the scroll is left unhandled.
            if (scale <= 1f) return false
            // The detector's distances are the previous position minus the current one, so
            // negating them makes the image follow the finger.
            zoom.postTranslate(-dx, -dy)
            applyMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Sent as the inverse of the current scale, so a listener multiplying all the deltas
            // gets back to 1.
            val delta = 1f / scale
            scale = 1f
            zoom.reset()
            applyMatrix()
            onScaleListener?.onScale(delta)
            return true
        }
    })

    init {
        // ImageView applies imageMatrix only with the MATRIX scale type.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Always consumed, so both detectors keep receiving the gesture after ACTION_DOWN.
        return true
    }

    private fun fitImage() {
        val d = drawable ?: return
        // Before layout, or with a drawable that has no intrinsic size, nothing is fitted and the
        // previous matrices stay.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        // Example: a 1000x500 image in a 400x400 view gives s = min(0.4, 0.8) = 0.4, so it is
        // drawn at 400x200 and shifted down by (400 - 200) / 2 = 100.
        val s = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        base.setScale(s, s)
        base.postTranslate((width - d.intrinsicWidth * s) / 2f, (height - d.intrinsicHeight * s) / 2f)
        // Refitting drops any zoom without calling onScaleListener.
        scale = 1f
        zoom.reset()
        applyMatrix()
    }

    private fun applyMatrix() {
        drawMatrix.set(base)
        // postConcat applies zoom after base, so pinch focus points and pan distances are in view
        // pixels.
        drawMatrix.postConcat(zoom)
        imageMatrix = drawMatrix
    }

    companion object {
        const val MAX_SCALE = 5f
    }
}
