package com.miberen.mapapp

/** Dimensions of line and route-edit overlays. */
object AppDimens {
    const val labelMaxWidth = R.dimen.labelMaxWidth
    const val markerSize = R.dimen.markerSize
    const val touchSlop = R.dimen.touchSlop
}
