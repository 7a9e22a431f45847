/*
 * Constant aliases of dimension resource ids, each equal to the R.dimen id of the same name. A
 * caller turns one into a size with the Resources dimension getters.
 */
package res

import com.miberen.mapapp.R

/** Dimensions of map overlays, labels and screens. */
object DimenRes {
    const val accuracyStrokeWidth = R.dimen.accuracyStrokeWidth
    const val alt_button_spacing = R.dimen.alt_button_spacing
    const val cornerLabelTextSize = R.dimen.cornerLabelTextSize
    const val gridLabelLarge = R.dimen.gridLabelLarge
    const val gridLabelMedium = R.dimen.gridLabelMedium
    const val gridLabelSmall = R.dimen.gridLabelSmall
    const val gridLineThin = R.dimen.gridLineThin
    const val gridSpacing = R.dimen.gridSpacing
    /**
     * gridSpacing and grid_spacing point to two separate dimension resources, so changing one
     * leaves the other as it is.
     */
    const val grid_spacing = R.dimen.grid_spacing
    const val iconSize = R.dimen.iconSize
    const val labelCornerRadius = R.dimen.labelCornerRadius
    const val labelPadding = R.dimen.labelPadding
    const val labelTextSize = R.dimen.labelTextSize
    const val lineBaseSize = R.dimen.lineBaseSize
    const val lineStrokeWidth = R.dimen.lineStrokeWidth
    const val markerRadiusLarge = R.dimen.markerRadiusLarge
    const val markerStrokeWidth = R.dimen.markerStrokeWidth
    /**
     * The selected stroke width is its own resource and is not derived from markerStrokeWidth.
     */
    const val markerStrokeWidthSelected = R.dimen.markerStrokeWidthSelected
    const val roundCornerRadius = R.dimen.roundCornerRadius
    const val routeEditWidth = R.dimen.routeEditWidth
    const val textSizeLarge = R.dimen.textSizeLarge
    const val textSizeNormal = R.dimen.textSizeNormal
}
