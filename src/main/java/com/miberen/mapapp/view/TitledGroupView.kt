package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A vertical group of a sheet's extra rows (notes and the like). */
class TitledGroupView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {
    init {
        orientation = VERTICAL
    }
}
