package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/** A [CLabel] with a small text at its bottom left, e.g. the provider of the fix the value comes from. */
class CLabelWithBottomLeftTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    CLabel(ctx, attrs) {

    override val bottomLeftIconView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f) }

    init {
        addView(bottomLeftIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
    }
}
