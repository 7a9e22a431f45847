/*
 * Builds a data field as a FrameLayout holding one vertical column of caption, value and unit,
 * with the value taking whatever height is left over. The caption comes from the layout's
 * android:text. The value and unit are set through setValue or the measurement property, and
 * bindTo copies the shown texts from another ValueLabel. The column is added in the constructor,
 * so children inflated from the layout come after it and are drawn over it.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.miberen.mapapp.R
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.util.Measurement

/**
 * A data field: a small caption (the `android:text` of the layout), the value below it and its unit.
 * Children given in a layout (the field's menu and close buttons) lie over it.
 */
open class CLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    ValueLabel(ctx, attrs), BindableView {

    final override val labelView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    final override val valueView = AdjustingTextView(ctx).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        gravity = Gravity.CENTER_HORIZONTAL
    }

    final override val unitView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    override val bottomLeftIconView: View? = null

    init {
        // Index 0 in getText is android.R.attr.text, the only attribute asked for; the TypedArray
        // must be recycled once read.
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(labelView)
            // Height 0 with weight 1 gives the value all the height the caption and unit leave.
            addView(valueView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f))
            addView(unitView)
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the value and unit of a measurement; the instance may be reused afterwards. */
    @get:JvmName("getMeasurement")
    @set:JvmName("setMeasurement")
    var value: Measurement? = null
        set(m) {
            field = null
            // A null measurement clears both the value and the unit.
            valueView.text = m?.value ?: ""
            unitView.text = m?.describe(context, Measurement.LabelStyle.SHORT) ?: ""
        }

    override fun setValue(text: String?) {
        valueView.text = text ?: ""
    }

    override fun setValue(m: Measurement) {
        value = m
    }

    override fun setTypicalValueViewTextLength(length: Int) {
        valueView.typicalLength = length
    }

    override fun bindTo(source: View) {
        // Anything but a ValueLabel is ignored. A missing unit or bottom-left text on the source
        // clears this field's one, and if this field has no bottom-left text view that step does
        // nothing.
        if (source !is ValueLabel) return
        findViewById<View>(R.id.btnClose)?.visibility = View.VISIBLE
        labelView.text = source.labelView.text
        unitView.text = source.unitView?.text
        (source.valueView as? TextView)?.let { valueView.text = it.text }
        val from = source.bottomLeftIconView as? TextView
        (bottomLeftIconView as? TextView)?.text = from?.text
    }
}
