package com.miberen.mapapp

import androidx.lifecycle.ViewModel
import geo.GeoPoint3

/** State of the map screen that outlives a configuration change. */
class MapViewModel : ViewModel() {

    /** Where a route is to be calculated to once the location is accurate enough. */
    @Volatile
    var routeTarget: GeoPoint3? = null

    /** A route to [routeTarget] waits for a good fix. */
    @Volatile
    var routeToTargetPending = false
}
