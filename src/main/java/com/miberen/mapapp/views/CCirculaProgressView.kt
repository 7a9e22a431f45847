/*
 * Stacks an optional caption, a ProgressValueView dial and a 12 sp unit text in a centred vertical
 * column, all built in code at construction.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A data field whose value is a [ProgressValueView] dial: caption (`android:text`), dial and unit. */
class CCirculaProgressView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    val valueView: View = ProgressValueView(ctx)

    val unitView: TextView? = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        // The caption view is added only when the layout sets android:text, so without it the dial
        // is the first child.
        a.getText(0)?.let { caption -> addView(TextView(ctx).apply { text = caption }) }
        a.recycle()
        addView(valueView)
        addView(unitView)
    }
}
