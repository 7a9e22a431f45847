package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** Shows the value under the finger while a [SegmentsSeekbar] is dragged, e.g. "Zoom level: 12". */
class SegmentsSeekbarTouchIndicatorView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(ctx, attrs) {

    private var hint: String = ""

    init {
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = INVISIBLE
    }

    fun setHintText(text: String) {
        hint = text
    }

    /** Shows [value], centred at [x] pixels of the seekbar's width. */
    fun show(value: Int, x: Float) {
        text = if (hint.isEmpty()) value.toString() else "$hint: $value"
        translationX = x - width / 2f
        visibility = VISIBLE
    }

    fun hide() {
        visibility = INVISIBLE
    }
}
