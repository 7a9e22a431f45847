/*
 * Provides the shared base of the map screen. It binds to the tracking service and passes that
 * service's location, status, navigation and track-saved callbacks on to the map, its overlays and
 * abstract hooks that a subclass implements. Binding starts in bindTrackingService. When the
 * connection arrives, the callback object is registered, isServiceBound is set and the tracking
 * state is refreshed; unbindTrackingService unregisters the callback before unbinding. Callbacks
 * that touch views post their work with runOnUiThread, a network callback switches the map view
 * between offline and online, and onPause stores the map position and layers in preferences.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.RemoteException
import android.os.Vibrator
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import dialogs.ResultListener as IdsSelectionListener
import dialogs.InputDialog
import dialogs.SelectionDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.R as LibR
import app.routes.LayerManager
import app.routes.RouteStore as RouteManager
import app.routes.WaypointDatabase as WaypointManager
import geo.GeoPoint
import geo.LocationSource
import geo.GeoPoint3 as MapPoint
import model.Route
import model.Waypoint
import navigation.NavigationState as NavigationUpdateInfo
import map.waypoint.WaypointOverlay
import com.miberen.mapapp.MapPosition as MapViewState
import com.miberen.mapapp.MapPosition as StartParams
import com.miberen.mapapp.DatafieldKeys as MapEvents
import com.miberen.mapapp.ui.SMZoomControls as MapControls
import android.view.MotionEvent
import app.util.ActivityUtil as ActivityUtils
import app.util.Logger as AppLog
import app.util.AsyncUtils
import app.util.MenuFlags as BitFlags
import app.util.FileUtils
import util.LocationUtils
import app.util.PrefsUtils
import util.RingBuffer
import java.io.File

/**
 * Implements the listener interfaces of the map view, gesture detector, dialogs and preferences,
 * so one object receives all their events. The class is abstract and leaves location handling,
 * tracking state, progress display and preference access to a subclass.
 */
abstract class BaseMapActivity : TrackingActivity(), TileMapViewCallback, LayerSelectionListener,
    MapGestureDetector.Listener, DatafieldController.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    InputDialog.Listener, SelectionDialog.Listener,
    IdsSelectionListener, ProjectionChangeListener, TiledMapLayer.TileLoadListener {

    companion object {
        /**
         * Held in the companion, so there is one value per process, shared by every instance
         * rather than kept per activity.
         */
        private var startParams: StartParams? = null

        /**
         * Stores the parameters for a map screen that has not been created yet; passing null
         * clears them.
         */
        fun setPendingStartParams(params: StartParams?) {
            startParams = params
        }
    }

    /**
     * Pairs a map point with an integer zoom level so both travel as one value.
     */
    class CenterAndZoom(val center: MapPoint, val zoomLevel: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    // switches the map view between online and offline mode depending on network availability
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Only regaining a network triggers a redraw; going offline just sets the flag and leaves
         * what is drawn.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.redraw()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private var isStarted = false
    private var isPaused = false
    /**
     * Set by registerNetworkCallback and holds the same object ConnectivityManager received, which
     * is the handle needed to unregister it.
     */
    protected var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var buttonBar: LinearLayout? = null
    private var viewSwitcher: ViewSwitcher? = null
    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var seekbar: WideSeekbar? = null
    private var vibrator: Vibrator? = null
    private var statusText: TextView? = null
    private var distanceText: TextView? = null
    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    private var progressContainer: View? = null
    private var progressBar: AProgressbar? = null
    private var progressText: TextView? = null
    private var northUpButton: NorthUpButton? = null
    private var bottomPanel: View? = null
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    protected var mapLegendFragment: MapLegendFragment? = null
    private var mapReady = false
    private var mapControls: MapControls? = null
    private var isFullscreen = false
    private var isRestoringState = false
    lateinit var mapLayout: RelativeLayout
    private var gpsFixed = false
    lateinit var mapView: ScreenTileMapView2
    private var lastLocation: Location? = null
    lateinit var zoomControls: SMZoomControls
    private var mapCentered = false
    private var pendingAction: Runnable? = null
    private var locationReceived = false
    private var isMapMoving = false
    private var datafieldView: View? = null
    private var mapState: MapViewState? = null
    /**
     * Fallback layer id that saveMapState writes when the map view has no tiled layer.
     */
    private var currentLayerId: Long = 0
    private var lastLocationUpdateTime: Long = 0
    private var isZooming = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var screenOrientation = 0
    private var layerManager: LayerManager? = null
    private var lastBearing = 0f
    var overlayManager: OverlayManager? = null
        protected set
    private var lastSpeed = 0f
    var gestureHandler: MapTouchController? = null
        protected set
    /**
     * Until this is true, saveMapState leaves the stored latitude, longitude, zoom and scale
     * untouched, so a screen that never placed the map does not overwrite the last saved position.
     */
    protected var mapPositionInitialized = false
    private var routeRequested = false
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected or after a successful
     * unbind; bindTrackingService and unbindTrackingService both check it.
     */
    private var isServiceBound = false
    private var fadeButton: FadeButton? = null
    private var lastBackPressTime: Long = 0
    private var navigationActive = false
    private var trackingActive = false
    private var lastLayerId: Long = -1
    private val eventBus = MapEvents()
    private val listeners = ArrayList<Any>()
    private var controlsEnabled = true
    private var followLocation = true
    private val useNavigationDrawer = true
    private val locationBuffer = RingBuffer(5)

    /**
     * The tracking callback reads and clears the pending route target held here.
     */
    val mapViewModel: MapViewModel by viewModels()

    private val layersViewModel: LayersViewModel by viewModels()

    /**
     * The binder is cast to TrackingService.TrackingControl, so this connection expects the
     * service's own binder type.
     */
    private val serviceConnection = object : ServiceConnection {
        // The service is stored first because onServiceBound queries it through
        // getTrackingService. A RemoteException from registration is only logged, and the binding
        // still counts as made.
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            setTrackingService(binder as TrackingService.TrackingControl)
            try {
                getTrackingService()?.registerCallback(trackingCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            isServiceBound = true
            onServiceBound()
        }

        // The unregister attempt may fail and is only logged; after it the stored service is
        // cleared.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                getTrackingService()?.unregisterCallback(trackingCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            setTrackingService(null)
            isServiceBound = false
        }
    }

    /**
     * Receives events on whatever thread the service calls them from. Only the work wrapped in
     * runOnUiThread reaches views on the UI thread; the other methods pass their data on directly.
     */
    private val trackingCallback = object : ITrackingServiceCallback.Stub() {
        override fun onNewLocation(loc: Location, source: LocationSource?, isFirstFix: Boolean) {
            updateLocationAndOverlays(loc, source, isFirstFix)
        }

        // Example: with a target pending, a fix of 40 m accuracy does nothing. A later fix of 12 m
        // clears the target and the pending flag, then shows a route from the current location to
        // the target.
        override fun onLocationUpdate(location: Location?) {
            if (mapViewModel.routeToTargetPending && location != null) {
                val target = mapViewModel.routeTarget
                // routing to the pending target starts once the fix is accurate enough
                if (location.accuracy <= 25.0f && target != null) {
                    // Cleared before posting, so a further accurate fix that arrives before the UI
                    // thread runs finds nothing pending.
                    mapViewModel.routeTarget = null
                    mapViewModel.routeToTargetPending = false
                    runOnUiThread {
                        gestureHandler?.showRoute(LocationUtils.toGeoPoint(location, getString(R.string.my_location)), target)
                    }
                }
            }
        }

        override fun onNavigationUpdate(navigationUpdateInfo: NavigationUpdateInfo) {
            // Updates are dropped while ActivityUtils.isActive reports the activity inactive.
            val ctx = this@BaseMapActivity
            if (ActivityUtils.isActive(ctx)) {
                // The panel takes the pending instruction before the overlays release it.
                runOnUiThread {
                    gestureHandler?.updateNavigationInfo(ctx, navigationUpdateInfo)
                    overlayManager?.onNavigationUpdate(navigationUpdateInfo)
                }
            }
        }

        override fun onNewRoutePoint(newRoutePoint: GeoPoint) {
            overlayManager?.updateRoutePoint(newRoutePoint)
        }

        override fun onTrackSaved(trackId: Long) {
            // A missing preference behaves like the show-on-map choice; any value other than the
            // two matched does nothing with the saved track.
            when (getDefaultPreferences().getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
                "pref_wf_show_details" -> {
                    val intent = Intent(this@BaseMapActivity, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", trackId)
                    startActivity(intent)
                }
                "pref_wf_show_on_map" -> showTracksOnMap(longArrayOf(trackId), true)
            }
        }

        // Subclasses first see the whole status change; then each of the two bits is checked for a
        // clear-to-set edge. Example: old 0, new 128 calls onTrackRecordingStarted; old 128, new
        // 2176 (128+2048) calls only onRouteNavigationStarted.
        override fun onStatusChanged(newStatus: Int, oldStatus: Int) {
            runOnUiThread {
                onTrackingStateChanged(newStatus, oldStatus)
                if (!BitFlags.isSet(oldStatus, 128) && BitFlags.isSet(newStatus, 128)) {
                    onTrackRecordingStarted()
                }
                if (!BitFlags.isSet(oldStatus, 2048) && BitFlags.isSet(newStatus, 2048)) {
                    onRouteNavigationStarted()
                }
            }
        }

        // Passes the last known location with forceUpdate set and isInitial false, so it is not
        // treated as a first fix.
        override fun onLastKnownLocation(location: Location?, source: LocationSource?) {
            updateLocationAndOverlays(location, source, false, true)
        }
    }

    private val tmpRectF = RectF()
    private val tmpRect = Rect()

    /**
     * Resolved on first use, with the application context rather than the activity.
     */
    private val waypointManager: WaypointManager by lazy {
        WaypointManager.getInstance(applicationContext)
    }

    private val routeManager: RouteManager by lazy {
        RouteManager.getInstance(applicationContext)
    }

    private val reportedErrors = HashMap<Any, Any>()

    /**
     * While a waypoint action mode is running, the id is added to its selection instead of opening
     * the feature sheet.
     */
    private fun showWaypoint(waypointId: Long) {
        val actionMode = gestureHandler?.waypointActionMode
        if (actionMode == null) {
            gestureHandler?.showFeatureSheet(waypointId)
        } else {
            actionMode.selectWaypoint(waypointId)
        }
    }

    /**
     * Runs once per connection, after the service is stored, so both refreshes query the bound
     * service.
     */
    private fun onServiceBound() {
        refreshTrackingStatus()
        refreshTrackingState()
    }

    /**
     * Because the name is fixed, every call asks for the same temporary file.
     */
    protected fun getPrintFile(): File = FileUtils.getTempFile(this, "print.png")

    /**
     * Makes the same choice as showWaypoint, for several ids at once.
     */
    protected fun showWaypoints(wpIDs: LongArray) {
        val actionMode = gestureHandler?.waypointActionMode
        if (actionMode == null) {
            gestureHandler?.showWaypoints(wpIDs)
        } else {
            actionMode.selectWaypoints(wpIDs)
        }
    }

    protected fun restoreTrimMode(intent: Intent) {
        Toast.makeText(this, "TODO: restore action mode", Toast.LENGTH_LONG).show()
        val bbox = intent.getParcelableExtra<RectF>("trimBBoxState")
        gestureHandler?.startTrimActionMode(bbox)
    }

    // the route currently being edited takes precedence over the stored one
    protected fun getRoute(routeId: Long, name: String): Route {
        val route = RouteHolder.peek()
        if (route != null) {
            return route
        }
        return routeManager.loadRoute(routeId) ?: Route(routeId, name)
    }

    /**
     * Uses the first two points as route start and end. The list needs at least two entries, and
     * any further points are ignored.
     */
    protected fun showRoute(points: ArrayList<GeoPoint>) {
        gestureHandler?.showRoute(points[0], points[1])
    }

    /**
     * An id in the intent wins and is removed from it, so the same intent seen again falls back to
     * the preference. With no extra and no stored id, the default -1 is clamped to 0.
     */
    protected fun getLayerId(preferences: SharedPreferences, intent: Intent?): Long {
        if (intent != null && intent.hasExtra("layerId")) {
            val layerId = intent.getLongExtra("layerId", 0L)
            intent.removeExtra("layerId")
            return layerId
        }
        return Math.max(0L, preferences.getLong("map.layer.id", -1L))
    }

    /**
     * Writes the centre in micro-degrees, plus zoom and scale, only after the position is
     * initialised. Layer ids and overlay lists are written every time, and an empty or absent list
     * removes its key instead of storing nothing.
     */
    private fun saveMapState() {
        val preferences = getDefaultPreferences()
        val editor = preferences.edit()
        if (mapPositionInitialized) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toMicroDegrees(center.latitude))
            editor.putInt("map.lon", GeoPoint.toMicroDegrees(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        // the map screen keeps the id of the layer it shows; the layer on the view has it too
        editor.putLong("map.layer.id", mapView.tiledMapLayer?.id ?: currentLayerId)
        val tiledMapLayer = mapView.tiledMapLayer
        if (tiledMapLayer != null) {
            editor.putString("map.layer.uuid", tiledMapLayer.getUuid())
        }
        // Only one tiled overlay is stored, as a one-element list.
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            PrefsUtils.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.id))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        // Visible overlay ids come from overlayManager; when it is null, the key is removed.
        val visibleOverlayIds = overlayManager?.getActiveOverlayIds()
        if (!visibleOverlayIds.isNullOrEmpty()) {
            PrefsUtils.putIntList(editor, "map.vis.overlays.ids", visibleOverlayIds)
        } else {
            editor.remove("map.vis.overlays.ids")
        }
        // Counts saves: a missing value starts from 1, so the first save stores 2.
        editor.putInt("scount", preferences.getInt("scount", 1) + 1)
        // apply writes to disk in the background, while the in-memory preferences change at once.
        editor.apply()
    }

    /** Leaving the screen stores where the map was, for the next start. */
    override fun onPause() {
        super.onPause()
        saveMapState()
    }

    /**
     * Follows the default network, so onAvailable and onLost report changes to whichever network
     * is the default.
     */
    protected fun registerNetworkCallback(manager: ConnectivityManager) {
        val callback = NetworkStateCallback()
        manager.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    /**
     * Creates a waypoint at the map centre, with a name made unique from the waypoint string, the
     * current time and the waypoint symbol.
     */
    private fun addWaypointAtMapCenter() {
        val manager = WaypointManager.getInstance(this)
        val center = mapView.getMapCenter()
        val currentTimeMillis = System.currentTimeMillis()
        val name = manager.getUniqueName(getString(R.string.waypoint))
        val waypoint = Waypoint(name, center.latitude, center.longitude, currentTimeMillis)
        waypoint.iconId = MapIconProvider.SymbolType.Waypoint.id

        // Saves the waypoint, draws it on the overlay registered under id 2 if there is one,
        // redraws and confirms with a toast.
        fun saveWaypoint() {
            manager.saveWaypoint(waypoint)
            val waypointOverlay = overlayManager?.getOverlay(2) as WaypointOverlay?
            waypointOverlay?.addWaypoint(waypoint)
            mapView.redraw()
            Toast.makeText(this, getString(R.string.waypoint_saved, waypoint.name), Toast.LENGTH_SHORT).show()
        }

        // When AsyncUtils.shouldRunAsync says so, the same steps are posted to the main dispatcher
        // and run after this method returns rather than inline; both paths run on the main thread.
        if (!AsyncUtils.shouldRunAsync(this)) {
            saveWaypoint()
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                saveWaypoint()
            }
        }
    }

    /**
     * Does nothing if no fragment carries the tag; commit schedules the removal rather than doing
     * it at once.
     */
    protected fun removeFragment(tag: String) {
        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * With no service bound, the state reads as 0. The previous state is passed as 0, so every set
     * flag appears newly changed. Any exception is logged and the refresh is skipped.
     */
    private fun refreshTrackingStatus() {
        try {
            onTrackingStateChanged(getTrackingService()?.getTrackingState() ?: 0, 0)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * Shows progress, saves on the IO dispatcher and resumes on the main thread. Removing
     * progress, ending the route session and opening the list then happen in that order on the UI
     * thread. The list opens with the value saveRoute returned, and only while the activity is
     * active.
     */
    protected fun saveRoute(route: Route, finishEditMode: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressFragment(getString(LibR.string.saving))
            val result = withContext(Dispatchers.IO) {
                routeManager.saveRoute(route)
            }
            removeProgressFragment()
            if (finishEditMode) {
                gestureHandler?.routeSession?.finishActionMode()
            }
            if (ActivityUtils.isActive(this@BaseMapActivity)) {
                openRouteList(result)
            }
        }
    }

    /** Binds the tracking service; its location, status and navigation callbacks then reach the map. */
    protected fun bindTrackingService() {
        // A binding already made is not repeated; BIND_AUTO_CREATE starts the service if it is not
        // running.
        if (!isServiceBound) {
            bindService(Intent(this, TrackingService::class.java), serviceConnection, BIND_AUTO_CREATE)
        }
    }

    /**
     * The callback is unregistered before unbinding. If that throws RemoteException, unbindService
     * is not reached and isServiceBound stays true.
     */
    protected fun unbindTrackingService() {
        if (isServiceBound && serviceConnection != null) {
            try {
                getTrackingService()?.unregisterCallback(trackingCallback)
                unbindService(serviceConnection)
                isServiceBound = false
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
        }
    }

    /** A location fix (or the last known one, [forceUpdate]) for the overlays and the map centre. */
    protected abstract fun updateLocationAndOverlays(
        loc: Location?, source: LocationSource?, isInitial: Boolean = false, forceUpdate: Boolean = false)

    /** The tracking service's status flags changed from [changedFlags] to [flags]. */
    protected abstract fun onTrackingStateChanged(flags: Int, changedFlags: Int)

    /**
     * Called on the UI thread when status bit 128 changes from clear to set.
     */
    protected abstract fun onTrackRecordingStarted()

    /**
     * Called on the UI thread when status bit 2048 changes from clear to set.
     */
    protected abstract fun onRouteNavigationStarted()

    /** Brings the recording menu items up to date. */
    protected abstract fun refreshTrackingState()

    /**
     * saveRoute pairs this with removeProgressFragment around the save, both on the main thread.
     */
    abstract fun showProgressFragment(msg: String?)

    abstract fun removeProgressFragment()

    /**
     * Receives the value that routeManager.saveRoute returned.
     */
    abstract fun openRouteList(routeId: Long)

    /**
     * Source of the preferences for the saved map state and for the track-save choice read in
     * onTrackSaved.
     */
    protected abstract fun getDefaultPreferences(): SharedPreferences

    /**
     * onTrackSaved passes a single id with centring enabled.
     */
    protected abstract fun showTracksOnMap(ids: LongArray, centerMapOnTrack: Boolean)

    /** The map view and the gesture detector both report a tap; a subclass handles it once here. */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    /** The map view's touch, drag and long press reach the gesture members the map screen implements. */
    override fun onMapTouch(event: MotionEvent): Boolean = onMapTouchEvent(event)

    /**
     * Forwards the scroll offsets unchanged to onScroll and returns its result.
     */
    override fun onMapScroll(x: Float, y: Float): Boolean = onScroll(x, y)

    override fun onMapLongPress(event: MotionEvent) = onLongPress(event)

    /** Message and selection dialogs closed without an answer: nothing to undo on the map. */
    override fun onDialogDismissed(actionCode: Int) {}

    /** The dialog hands the same choice to [onItemsSelected], where the map screen acts on it. */
    override fun onIdsSelected(actionCode: Int, selected: IntArray) {}
}
