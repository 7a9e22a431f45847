package common

import com.miberen.mapapp.R

/** Dimensions shared by the map overlays. */
object CommonDimens {
    const val gotoLineWidth = R.dimen.gotoLineWidth
}
