package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A value text that shrinks its text size, down to [MIN_SP], until the longer of its
 * text and a typical value of [typicalLength] characters fits its width and height.
 */
class AdjustingTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(ctx, attrs) {

    // Read at the first fit, so that a size set after construction is the largest one.
    private val maxSize by lazy { textSize }
    private val probe = Paint(Paint.ANTI_ALIAS_FLAG)
    var typicalLength = 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) fit()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (lengthBefore != lengthAfter) fit()
    }

    private fun fit() {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        val lines = text.split('\n')
        val longest = lines.maxByOrNull { it.length }.orEmpty()
        val sample = if (longest.length >= typicalLength) longest else "0".repeat(typicalLength)
        probe.typeface = typeface
        var size = maxSize
        val min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SP, resources.displayMetrics)
        while (size > min) {
            probe.textSize = size
            if (probe.measureText(sample) <= w && probe.fontSpacing * lines.size <= h) break
            size -= 1f
        }
        if (size != textSize) setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    companion object {
        const val MIN_SP = 9f
    }
}
