package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity

/** A [CLabel] whose value may span several lines, centred. */
class MultilineCLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : CLabel(ctx, attrs) {
    init {
        valueView.isSingleLine = false
        valueView.gravity = Gravity.CENTER_HORIZONTAL
    }
}
