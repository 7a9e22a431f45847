/*
 * Builds the label and value views in code at construction, taking the caption and orientation
 * from the layout attributes. Callers then set only the value, and can switch its color to red and
 * back.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A label (`android:text` in the layout) with a value below it, or beside it with
 * `android:orientation="horizontal"`.
 */
class LabelAndValueView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx)
    private val normalColor: Int

    init {
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()
        // Read through a second attribute array, with VERTICAL when the layout gives no
        // orientation; this must run before the addView calls, since the value's margin depends on
        // it.
        val o = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.orientation))
        orientation = o.getInt(0, VERTICAL)
        o.recycle()
        labelView.alpha = 0.7f
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            // Only the side-by-side form gets an 8 dp gap between label and value.
            if (orientation == HORIZONTAL) marginStart = (8 * resources.displayMetrics.density).toInt()
        })
        // Captured once the views exist, so setWarning(false) can restore the theme's default
        // value color.
        normalColor = valueView.currentTextColor
    }

    fun setValueText(text: CharSequence?) {
        valueView.text = text
    }

    fun setValueText(resId: Int) {
        valueView.setText(resId)
    }

    /** Shows the value in red, e.g. when there is not enough space. */
    fun setWarning(warning: Boolean) {
        valueView.setTextColor(if (warning) Color.RED else normalColor)
    }
}
