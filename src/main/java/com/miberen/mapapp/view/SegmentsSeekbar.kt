/*
 * Draws a track from minValue to maxValue with a tick per whole number, the selected range and one
 * or two thumbs, and turns touches into values. Setters clamp both values into the bounds and keep
 * low no higher than high. A drag picks one thumb on ACTION_DOWN and moves only that thumb until
 * the finger lifts, reporting each changed value to the listener and the value under the finger to
 * the optional indicator view. In High mode the low value is hidden and read as minValue.
 */
package com.miberen.mapapp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A seek bar over the whole numbers from a minimum to a maximum, one segment per step, with a high thumb
 * and, in [Mode.LowAndHigh], a low thumb too; the range between them is highlighted.
 */
class SegmentsSeekbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    enum class Mode { High, LowAndHigh }

    interface SeekbarChangeListener {
        /** The finger left the bar. */
        fun onSeekEnd()
        /**
         * Called only during a drag, never by the value setters.
         */
        fun onHighValueChanged(value: Int)
        fun onLowValueChanged(value: Int)
    }

    private var minValue = 0
    private var maxValue = 20
    private var valueLow = 0
    private var valueHigh = 20
    private var mode = Mode.High
    private var listener: SeekbarChangeListener? = null
    private var indicator: SegmentsSeekbarTouchIndicatorView? = null
    /**
     * Thumb being dragged: 0 none, 1 low, 2 high.
     */
    private var dragging = 0

    private val density = resources.displayMetrics.density
    /**
     * Horizontal inset of 16 dp at each end of the track.
     */
    private val pad = 16 * density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 4 * density }
    private val range = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1976D2.toInt(); strokeWidth = 6 * density }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1976D2.toInt() }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY; textSize = 11 * density; textAlign = Paint.Align.CENTER
    }

    fun setMode(mode: Mode) {
        this.mode = mode
        invalidate()
    }

    fun setIndicatorView(view: SegmentsSeekbarTouchIndicatorView?) {
        indicator = view
    }

    fun setSeekbarChangeListener(l: SeekbarChangeListener?) {
        listener = l
    }

    fun setMinValue(value: Int) {
        minValue = value
        // Raising the minimum past the maximum moves the maximum up with it, so the range never
        // becomes empty.
        if (maxValue < minValue) maxValue = minValue
        valueLow = valueLow.coerceIn(minValue, maxValue)
        valueHigh = valueHigh.coerceIn(minValue, maxValue)
        invalidate()
    }

    fun setMaxValue(value: Int) {
        // A maximum below the minimum is raised to it; both values are then clamped into the new
        // bounds.
        maxValue = maxOf(value, minValue)
        valueLow = valueLow.coerceIn(minValue, maxValue)
        valueHigh = valueHigh.coerceIn(minValue, maxValue)
        invalidate()
    }

    /**
     * In High mode the stored valueLow is kept but ignored, and the range starts at the minimum.
     */
    fun getValueLow(): Int = if (mode == Mode.LowAndHigh) valueLow else minValue

    fun getValueHigh(): Int = valueHigh

    fun setValueLow(value: Int) {
        valueLow = value.coerceIn(minValue, maxValue)
        // Pushes the high value up rather than rejecting the low one; setValueHigh does the mirror
        // image.
        if (valueHigh < valueLow) valueHigh = valueLow
        invalidate()
    }

    fun setValueHigh(value: Int) {
        valueHigh = value.coerceIn(minValue, maxValue)
        if (valueLow > valueHigh) valueLow = valueHigh
        invalidate()
    }

    private fun xOf(value: Int): Float {
        // At least one step, so a range with min equal to max does not divide by zero; every value
        // is then drawn at the left inset.
        val steps = maxOf(1, maxValue - minValue)
        // Example: width 200 px at density 1 gives pad 16 and range 0..20, so value 5 lies at 16 +
        // 168 * 5 / 20 = 58.
        return pad + (width - 2 * pad) * (value - minValue) / steps
    }

    private fun valueAt(x: Float): Int {
        val steps = maxOf(1, maxValue - minValue)
        // Inverse of xOf, rounded and clamped; with the same numbers x = 60 gives 44 / 168 * 20 ≈
        // 5.24, which becomes 5. The 1f floor guards a zero-width view.
        return (minValue + (x - pad) / maxOf(1f, width - 2 * pad) * steps).roundToInt().coerceIn(minValue, maxValue)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height defaults to 48 dp; the width comes from the parent's spec.
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((48 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        canvas.drawLine(xOf(minValue), cy, xOf(maxValue), cy, track)
        for (v in minValue..maxValue) {
            val x = xOf(v)
            canvas.drawLine(x, cy - 4 * density, x, cy + 4 * density, track)
            // Only the two ends and the current values get a number.
            if (v == minValue || v == maxValue || v == valueLow || v == valueHigh) {
                canvas.drawText(v.toString(), x, cy + 20 * density, label)
            }
        }
        // When disabled, the range and thumbs are drawn at alpha 96 of 255.
        val alpha = if (isEnabled) 255 else 96
        range.alpha = alpha
        thumb.alpha = alpha
        // Through getValueLow, High mode highlights from the minimum up to the high thumb.
        canvas.drawLine(xOf(getValueLow()), cy, xOf(valueHigh), cy, range)
        if (mode == Mode.LowAndHigh) canvas.drawCircle(xOf(valueLow), cy, 9 * density, thumb)
        canvas.drawCircle(xOf(valueHigh), cy, 9 * density, thumb)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar returns false and so ignores the whole gesture.
        if (!isEnabled) return false
        val value = valueAt(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // the nearer thumb moves; on a tie the high one unless the touch is left of it
                dragging = if (mode == Mode.LowAndHigh &&
                    (abs(event.x - xOf(valueLow)) < abs(event.x - xOf(valueHigh)) ||
                        (valueLow == valueHigh && event.x < xOf(valueHigh)))) 1 else 2
                // Keeps a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                move(value)
            }
            MotionEvent.ACTION_MOVE -> move(value)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The lift position counts as a final move before the thumb is released.
                move(value)
                dragging = 0
                indicator?.hide()
                // Also sent on ACTION_CANCEL, not only when the finger lifts.
                listener?.onSeekEnd()
            }
        }
        return true
    }

    private fun move(value: Int) {
        if (dragging == 1) {
            // The low thumb stops at the high value and cannot pass it.
            val v = minOf(value, valueHigh)
            // The indicator is updated on every move, even when the value stays the same, while
            // the listener hears only changes.
            indicator?.show(v, xOf(v))
            if (v != valueLow) {
                valueLow = v
                invalidate()
                listener?.onLowValueChanged(v)
            }
        } else if (dragging == 2) {
            // In High mode there is no low thumb to stop at, so the high thumb can go down to the
            // minimum.
            val v = if (mode == Mode.LowAndHigh) maxOf(value, valueLow) else value
            indicator?.show(v, xOf(v))
            if (v != valueHigh) {
                valueHigh = v
                invalidate()
                listener?.onHighValueChanged(v)
            }
        }
    }
}
