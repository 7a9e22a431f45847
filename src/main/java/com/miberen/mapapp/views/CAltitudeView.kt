/*
 * Stacks a 12 sp caption above an elevation profile in a vertical column that fills the frame, and
 * exposes both through LabeledView, with no unit view.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.ui.ElevationProfileView

/** The elevation profile of the followed route as a field, under a caption. */
class CAltitudeView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), LabeledView {

    /**
     * Its text is not set here; callers fill it through labelView.
     */
    override val labelView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }

    override val unitView: TextView? = null

    override val valueView: View = ElevationProfileView(ctx)

    init {
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(labelView)
            // Height 0 with weight 1 gives the profile all the height left below the caption.
            addView(valueView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
