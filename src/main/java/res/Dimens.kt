package res

import com.miberen.mapapp.R

/** Dimensions of the waypoint markers and their labels. */
object Dimens {
    const val labelPadding = R.dimen.labelPadding
    const val labelTextSize = R.dimen.labelTextSize
    const val markerSize = R.dimen.markerSize
    const val minHitWidth = R.dimen.minHitWidth
    const val strokeWidth = R.dimen.strokeWidth
}
