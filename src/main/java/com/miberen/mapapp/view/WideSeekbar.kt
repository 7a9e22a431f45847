/*
 * Pairs a label with a platform SeekBar and leaves the meaning of its position to a ValueMapper.
 * setValueMapper gives the mapper the seek bar and sets the bar's maximum to the mapper's steps.
 * After that, the mapper reads and writes the position in its own value type, and each progress
 * change reaches the mapper's listener through notifyChanged.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** A labelled full-width seek bar whose position is read and written as a value through a [ValueMapper]. */
class WideSeekbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    fun interface OnValueChangeListener<T> {
        fun onValueChanged(value: T, fromUser: Boolean)
    }

    /** Maps the seek bar's progress (0..[steps]) to a value and back. */
    abstract class ValueMapper<T>(val steps: Int) {
        /**
         * Assigned by setValueMapper; while null, value reads as toValue(0) and setValue does
         * nothing.
         */
        internal var seekBar: SeekBar? = null
        private var listener: OnValueChangeListener<T>? = null

        abstract fun toValue(progress: Int): T

        abstract fun toProgress(value: T): Int

        fun setOnValueChangeListener(l: OnValueChangeListener<T>?) {
            listener = l
        }

        val value: T get() = toValue(seekBar?.progress ?: 0)

        fun setValue(value: T) {
            // A programmatic progress change also goes through onProgressChanged, so the listener
            // hears it with fromUser false.
            seekBar?.progress = toProgress(value)
        }

        internal fun notifyChanged(progress: Int, fromUser: Boolean) {
            listener?.onValueChanged(toValue(progress), fromUser)
        }
    }

    /** A percentage 0..100 in whole steps. */
    open class PercentValueMapper : ValueMapper<Float>(100) {
        var percent: Float
            get() = value
            set(v) = setValue(v)

        fun setPercentValue(v: Float) = setValue(v)

        override fun toValue(progress: Int) = progress.toFloat()

        /**
         * Out-of-range values are clamped and fractions cut off, e.g. 42.9 becomes progress 42 and
         * 130 becomes 100.
         */
        override fun toProgress(value: Float) = value.coerceIn(0f, 100f).toInt()
    }

    /**
     * Same mapping as PercentValueMapper under another name.
     */
    class FloatValueMapper : PercentValueMapper()

    private val label = TextView(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
    private val seekBar = SeekBar(ctx)

    var valueMapper: ValueMapper<*>? = null
        private set

    init {
        orientation = HORIZONTAL
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                valueMapper?.notifyChanged(progress, fromUser)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    fun setValueMapper(mapper: ValueMapper<*>) {
        // Detaches the previous mapper so it no longer reads or moves this bar.
        valueMapper?.seekBar = null
        mapper.seekBar = seekBar
        // The bar's progress range becomes 0..steps.
        seekBar.max = mapper.steps
        valueMapper = mapper
    }

    fun setLabel(text: CharSequence?) {
        label.text = text
    }
}
