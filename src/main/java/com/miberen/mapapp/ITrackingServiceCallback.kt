package com.miberen.mapapp

import android.location.Location
import android.os.Binder
import geo.GeoPoint
import geo.LocationSource
import navigation.NavigationState

/**
 * Events of the [TrackingService] for the map screen (registered through
 * [TrackingService.TrackingControl.registerCallback]). Called on the main thread.
 */
interface ITrackingServiceCallback {

    /** A new fix; [isFirstFix] for the first one after location updates started. */
    fun onNewLocation(loc: Location, source: LocationSource?, isFirstFix: Boolean)

    /** Every fix, also for listeners that only wait for an accurate position. */
    fun onLocationUpdate(location: Location?)

    /** Progress of the guidance along a track. */
    fun onNavigationUpdate(navigationUpdateInfo: NavigationState)

    /** The point the guidance heads for next. */
    fun onNewRoutePoint(newRoutePoint: GeoPoint)

    /** The recorded track was stored under [trackId]. */
    fun onTrackSaved(trackId: Long)

    /** The state bits changed from [oldStatus] to [newStatus]. */
    fun onStatusChanged(newStatus: Int, oldStatus: Int)

    /** The last known position, sent once when the callback is registered. */
    fun onLastKnownLocation(location: Location?, source: LocationSource?)

    abstract class Stub : Binder(), ITrackingServiceCallback
}
