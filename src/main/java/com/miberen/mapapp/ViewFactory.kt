/*
 * Maps an integer view type to the view shown for it and to facts about that view. createView
 * inflates or builds the view, and getViewClass names the class expected for that type.
 * getViewKind sorts types into three groups. getValueAdjustMode derives a text-handling mode from
 * the class.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ui.ControlPanelView
import com.miberen.mapapp.views.CAltitudeView
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CInfoView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CompassViewBase
import com.miberen.mapapp.views.FlatCompassViewBase
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView

class ViewFactory(private val inflater: LayoutInflater) {

   fun createView(ctx: Context, viewType: Int): View {
        // Every layout is inflated with a null root, so the view is not attached and the layout
        // attributes of its XML root are not applied.
        return when (viewType) {
            // These types share the label layout that has a bottom-left text view.
            7, 8, 33, 56, 57 -> inflater.inflate(R.layout.map_view_clabelwithbottomleftlabel, null)
            16 -> inflater.inflate(R.layout.map_view_cdirectionview, null) as CDirectionView
            18 -> inflater.inflate(R.layout.map_view_cflatcompass, null) as CFlatCompassView
            19 -> inflater.inflate(R.layout.map_view_ccompass, null) as CCompassView2
            20 -> CInfoView(ctx)
            22 -> inflater.inflate(R.layout.map_view_caltitudeview, null)
            55 -> inflater.inflate(R.layout.map_view_cnumcompassview, null)
            // All of these types, including the large numbers, use the multi-line label layout.
            23,
            40,
            41,
            52,
            62,
            2193,
            2263,
            3006,
            3347,
            3348,
            4283,
            25830,
            25831,
            25832,
            27700,
            28992,
            100000
                -> inflater.inflate(R.layout.map_view_mlabel, null)
            64 ->
                ControlPanelView(ctx, null)
            else -> inflater.inflate(R.layout.map_view_clabel, null)
        }
    }

    /**
     * Returns 1 for types 12 and 30, and 2 for the direction, compass, info, altitude, numeric
     * compass and multi-line types. All other types get 0, including 64.
     */
    fun getViewKind(viewType: Int): Int = when (viewType) {
        12,
        30 ->
            1
        16,
        18,
        19,
        20,
        22,
        23,
        40,
        41,
        52,
        55,
        62,
        2193,
        2263,
        3006,
        3347,
        3348,
        4283,
        25830,
        25831,
        25832,
        27700,
        28992,
        100000
        -> 2
        else -> 0
    }

    /**
     * How a value text that is too long is handled: 1 (route names) ellipsizes it in the middle, 0
     * lets it wrap; multi-line coordinates (2) are left as the view has them.
     */
    fun getValueAdjustMode(viewType: Int): Int = when (getViewClass(viewType)) {
        // Example: type 23 maps to MultilineCLabel and gives 2, type 12 maps to CLabel and gives
        // 1, and type 7 gives 0.
        MultilineCLabel::class.java -> 2
        else -> if (viewType == 12) 1 else 0
    }

    /**
     * The class returned here decides getValueAdjustMode, so it has to match what createView
     * produces for the same type.
     */
    fun getViewClass(viewType: Int): Class<*> {
        return when (viewType) {
            23,
            40,
            41,
            52,
            62,
            2193,
            2263,
            3006,
            3347,
            3348,
            4283,
            25830,
            25831,
            25832,
            27700,
            28992,
            100000
                -> MultilineCLabel::class.java
            16 -> CDirectionView::class.java
            18 -> FlatCompassViewBase::class.java
            19 -> CompassViewBase::class.java
            20 -> CInfoView::class.java
            22 -> CAltitudeView::class.java
            55 -> NumericCompassView::class.java
            64 -> ControlPanelView::class.java
            7, 8, 33 -> CLabelWithBottomLeftTextView::class.java
            else -> CLabel::class.java
        }
    }

}
