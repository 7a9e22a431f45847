package com.miberen.mapapp

/** Default colours of the grid, tracks and routes. */
object MapAppColorIds {
    const val gridLineColor = R.color.gridLineColor
    const val liveTrackColor = R.color.liveTrackColor
    const val trackColor = R.color.trackColor
    const val routeColor = R.color.routeColor
}
