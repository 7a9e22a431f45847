package resources

import com.miberen.mapapp.R

/** Behaviour flags of the map view. */
object BoolResIds {
    const val snapPaddingEnabled = R.bool.snapPaddingEnabled
}
