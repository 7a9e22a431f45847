/*
 * Builds location info from the text, the location and the bounding box currently visible in map
 * view -1 of the other activity.
 */
package com.miberen.mapapp

import android.location.Location
import info.LocationInfoBuilder

class BuildLocationInfoContinuation(
    private val activity: MapActivity,
    private val text: String,
    private val other: MapActivity,
    private val location: Location
) {
    suspend operator fun invoke() = LocationInfoBuilder().build(activity, text, other.getMapView(-1).getVisibleBoundingBox(), location)
}
