package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.util.Measurement

/** A [LabeledView] whose value is text; some kinds also show a small text at the bottom left. */
abstract class ValueLabel(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs), LabeledView {
    abstract val bottomLeftIconView: View?

    abstract fun setValue(text: String?)

    /** Shows the value and the short unit of [m]. */
    abstract fun setValue(m: Measurement)

    /** The text size is chosen so that a value of [length] characters fits. */
    abstract fun setTypicalValueViewTextLength(length: Int)
}
