package com.miberen.mapapp

import android.app.Activity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.routes.RouteStore
import model.Waypoint
import overlays.RouteOverlayFactory

/**
 * Starts and ends track recording, locate-me and point-to-point guidance from the menus. Track
 * recording needs the licence; without location permission it is asked for first (requests
 * 18 recording, 20 locate-me), and the activity starts the action once it is granted.
 */
object TrackRouteOps {

    private var selectedTrackId = -1L

    /** Asks for location permission (request 20) when missing. */
    fun canUseLocation(act: Activity): Boolean {
        if (TrackingActions.hasLocationPermission(act)) return true
        ActivityCompat.requestPermissions(act, TrackingActions.LOCATION_PERMISSIONS, 20)
        return false
    }

    fun startLocate(act: Activity, ctrl: TrackingService.TrackingControl?) {
        if (ctrl != null && canUseLocation(act)) ctrl.startLocationUpdates()
    }

    /** Starts recording, if licensed; without the licence the upgrade notice is shown. */
    fun startRecord(act: FragmentActivity, ctrl: TrackingService.TrackingControl?) {
        if (ctrl == null) return
        if (!MapAppUtils.isLicensed(act.application)) {
            MapAppUtils.showPiapNoticeDefault(act)
            return
        }
        if (!TrackingActions.hasLocationPermission(act)) {
            ActivityCompat.requestPermissions(act, TrackingActions.LOCATION_PERMISSIONS, 18)
            return
        }
        ctrl.startTrackRecording()
    }

    /** A new recording after the previous one was stopped (name, activity, description and colour are chosen later on saving). */
    fun startRecording(act: TrackingActivity, name: String, activity: String, desc: String, color: Long) {
        startRecord(act, act.getTrackingService())
    }

    /** The record button: a running or paused recording is stopped and offered for saving, else one starts. */
    fun saveTrackToFile(act: TrackingActivity, ctrl: TrackingService.TrackingControl?) {
        if (ctrl == null) return
        if (ctrl.getTrackingState() and 384 != 0) {
            act.showStopDialog()
        } else {
            startRecord(act, ctrl)
        }
    }

    /** Adds the picked waypoint to the point-to-point route, starting guidance to it when none runs. */
    fun addWayPointToTrack(act: Activity, ctrl: TrackingService.TrackingControl, wayPoint: Waypoint) {
        if (canUseLocation(act)) ctrl.addRoutePoint(wayPoint.geoPoint())
    }

    /** Guides along the stored track [trackId]; without location permission it is asked for (request 21). */
    fun followTrack(act: Activity, ctrl: TrackingService.TrackingControl, trackId: Long) {
        if (TrackingActions.hasLocationPermission(act)) {
            ctrl.startTrackFollowing(trackId)
        } else {
            selectedTrackId = trackId
            ActivityCompat.requestPermissions(act, TrackingActions.LOCATION_PERMISSIONS, 21)
        }
    }

    /** The track waiting for location permission (request 21), or -1; taken once. */
    fun getSelectedTrackId() = selectedTrackId.also { selectedTrackId = -1L }

    /** What [startRoute] did: whether guidance runs, the route guided along, and its loaded tracker when one is at hand. */
    class RouteStart(val success: Boolean, val id: Long?, val mode: navigation.RouteTracker? = null)

    /** Guides along the stored route [routeId]; [onResult] learns whether it started (not without location permission). */
    fun startRoute(act: Activity, ctrl: TrackingService.TrackingControl, routeId: Long, onResult: (RouteStart) -> Unit) {
        if (!canUseLocation(act)) {
            onResult(RouteStart(false, null))
            return
        }
        // On the map the route is guided with its tracker, which the navigation overlay (29) shows.
        val tracker = RouteStore.getInstance(act).loadRoute(routeId)?.takeIf { it.points.isNotEmpty() }?.let { RouteOverlayFactory.create(it) }
        if (tracker != null && act is MapActivity) act.navigateRoute(tracker) else ctrl.navigateTo(routeId)
        val started = ctrl.getRouteId() == routeId
        onResult(RouteStart(started, if (started) routeId else null, tracker))
    }

    /** Ends go-to and all guidance; a recording keeps running. */
    fun stopAllGuidance(ctrl: TrackingService.TrackingControl?) {
        ctrl?.stopGoto()
        ctrl?.stopRouteFollowing()
        ctrl?.stopTrackFollowing()
    }
}
