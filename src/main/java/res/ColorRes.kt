/*
 * Constant aliases of colour resource ids, each equal to the R.color id of the same name. Being
 * const val, they can be used wherever a compile-time int is needed.
 */
package res

import com.miberen.mapapp.R

/** Colours of markers, the accuracy circle and editable lines. */
object ColorRes {
    const val accuracyColor = R.color.accuracyColor
    const val markerColor = R.color.markerColor
    const val markerBorder = R.color.markerBorder
    const val pointNormal = R.color.pointNormal
    const val pointSelected = R.color.pointSelected
    const val locOverlayLineColor = R.color.locOverlayLineColor
    const val routeEditLineColor = R.color.routeEditLineColor
}
