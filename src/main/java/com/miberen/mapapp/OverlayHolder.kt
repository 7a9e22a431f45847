package com.miberen.mapapp

import layers.GroundOverlay
import overlays.NavRouteOverlay
import overlays.WaypointIconsOverlay

/**
 * The overlays that outlive an overlay manager (the activity keeps them over a re-creation of the
 * map): the ground shape, the pinned waypoint symbols and the navigated route.
 */
class OverlayHolder {
    var groundOverlay: GroundOverlay? = null
    var wpIconsOverlay: WaypointIconsOverlay? = null
    var navRouteOverlay: NavRouteOverlay? = null
}
