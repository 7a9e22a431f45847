package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

/** A caption (the layout's `android:text`) and its value on one line; the value can be flagged as a warning. */
class InlineLabelAndValueView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx).apply { gravity = Gravity.END }
    private val normalColor = valueView.currentTextColor

    init {
        orientation = HORIZONTAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()
        addView(labelView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setValueText(text: CharSequence?) {
        valueView.text = text ?: ""
    }

    fun setValueText(@StringRes resId: Int) {
        valueView.setText(resId)
    }

    /** Shows the value in red while [warn] is true. */
    fun setWarning(warn: Boolean) {
        valueView.setTextColor(if (warn) Color.RED else normalColor)
    }
}
