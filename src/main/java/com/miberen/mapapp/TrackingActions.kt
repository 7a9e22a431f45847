package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.MenuFlags
import model.Waypoint
import model.Route
import model.RouteInfo
import geo.BoundingBox
import navigation.RouteTracker
import app.routes.AppDatabase
import app.routes.RouteStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Location checks and tracking-service actions shared by the map screen, sheets and the system check. */
object TrackingActions {

    val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Whether any location provider other than the passive one is switched on. */
    fun isLocationProviderEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return lm.getProviders(true).any { it != LocationManager.PASSIVE_PROVIDER }
    }

    fun hasLocationPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Location "all the time", needed to record with the screen off; implied below Android 10. */
    fun hasBackgroundLocationPermission(ctx: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    private var pendingWayPoint: Waypoint? = null

    /**
     * Guides to [waypoint] (go-to). Without location permission it is asked for (request 19) and
     * the waypoint waits in [getPendingWayPoint].
     */
    fun navigateTo(act: Activity, ctrl: TrackingService.TrackingControl, waypoint: Waypoint) {
        if (!hasLocationPermission(act)) {
            pendingWayPoint = waypoint
            ActivityCompat.requestPermissions(act, LOCATION_PERMISSIONS, 19)
            return
        }
        ctrl.startGoto(waypoint.latitude, waypoint.longitude, waypoint.name, waypoint.id)
    }

    /** The go-to target waiting for the location permission; taken once. */
    fun getPendingWayPoint(): Waypoint? = pendingWayPoint.also { pendingWayPoint = null }

    /** Rebuilds the activity's menu from the service's current state. */
    fun refreshState(act: Activity, @Suppress("UNUSED_PARAMETER") ctrl: TrackingService.TrackingControl?) {
        act.invalidateOptionsMenu()
    }

    /** What [createRoute] made: the stored route's id ([itemId]), or a route to navigate ([navRoute]). */
    class CreatedRoute(val itemId: Long?, val navRoute: RouteTracker?) {
        val isSuccess: Boolean get() = itemId != null || navRoute != null
    }

    /**
     * Stores the track [trackId] as a route: its points become the route's line, running from the
     * track's first to its last point. [done] gets the result on the main thread.
     */
    fun createRoute(act: Activity, @Suppress("UNUSED_PARAMETER") ctrl: TrackingService.TrackingControl, trackId: Long, done: (CreatedRoute) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val routeId = withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance(act)
                val points = db.getTrackPoints(trackId)
                if (points.isNullOrEmpty()) return@withContext null
                val store = RouteStore.getInstance(act)
                val info = RouteInfo(-1L, store.getUniqueName(db.getTrackInfo(trackId)?.name ?: act.getString(R.string.route)))
                info.time = System.currentTimeMillis()
                store.saveRoute(Route(info, BoundingBox.fromPoints(points), listOf(points.first(), points.last()), points)).takeIf { it > 0 }
            }
            done(CreatedRoute(routeId, null))
        }
    }

    /** The running activities of the tracking [state], one a line. */
    fun getStateText(ctx: Context, state: Int): String {
        val lines = ArrayList<String>()
        if (MenuFlags.isSet(state, 256)) lines.add(ctx.getString(R.string.trackRecordingLabel))
        else if (MenuFlags.isSet(state, 128)) lines.add(ctx.getString(R.string.tracking_state_paused))
        if (MenuFlags.isSet(state, 528)) lines.add(ctx.getString(R.string.tracking_state_goto, ctx.getString(R.string.gotoTarget)))
        if (MenuFlags.isSet(state, 1056)) lines.add(ctx.getString(R.string.routeGuidanceLabel))
        if (MenuFlags.isSet(state, 2112)) lines.add(ctx.getString(R.string.tracking_state_track_guidance))
        if (MenuFlags.isSet(state, 4096)) lines.add(ctx.getString(R.string.tracking_state_locate))
        return lines.joinToString("\n")
    }
}
