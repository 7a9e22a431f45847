package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.util.Measurement

/**
 * A data field: a small caption (the `android:text` of the layout), the value below it and its unit.
 */
open class CLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    val labelView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    val valueView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f) }

    val unitView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()
        addView(labelView)
        val row = LinearLayout(ctx).apply {
            gravity = Gravity.BOTTOM
            addView(valueView)
            addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = 4 })
        }
        addView(row)
    }

    /** Shows the value and unit of a measurement; the instance may be reused afterwards. */
    var value: Measurement? = null
        set(m) {
            field = null
            valueView.text = m?.value ?: ""
            unitView.text = m?.describe(context, Measurement.LabelStyle.SHORT) ?: ""
        }
}
