package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.Menu
import android.view.MotionEvent
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.SMZoomControls
import app.routes.AppDatabase
import data.CacheManager
import app.routes.LayerManager
import app.routes.RouteStore
import app.routes.TrackStorage as TrackManager
import app.routes.WaypointDatabase
import dialogs.ConfirmDialog
import dialogs.DialogListener
import dialogs.ItemSelectionDialog
import dialogs.ListSelectionDialog
import app.waypoint.ui.MessageDialog
import dialogs.NameInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mapview.MarkerOverlay
import geo.BoundingBox
import geo.GeoPoint3
import navigation.RouteTracker
import overlays.WaypointOverlay
import app.util.FragmentNavigator
import utils.Logger

abstract class MapActivity : TrackingActivity(), TileMapViewCallback, MapViewHost, LayerSelector.Callback,
    MapActionHandler.Callback, SharedPreferences.OnSharedPreferenceChangeListener, MessageDialog.Callback,
    ListSelectionDialog.Callback, ConfirmDialog.Callback, NameInputDialog.Callback, ItemSelectionDialog.Callback,
    DialogListener, MapInteractionListener, TiledMapLayer.Callback {

    companion object {
        /**
         * Lives in the companion object, so it outlives recreation of this activity. It is applied
         * in onResume through showPendingLayer.
         */
        private var pendingLayerInfo: LayerSnapshot? = null

        fun setPendingLayer(layerInfo: LayerSnapshot?) {
            pendingLayerInfo = layerInfo
        }
    }

    class CenterZoom(center: GeoPoint3, zoom: Int) {
        val center: GeoPoint3
        val zoom: Int

        init {
            this.center = center
            this.zoom = zoom
        }
    }

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private var initialized = false
    private var started = false
    private var viewSwitcher: ViewSwitcher? = null
    private var infoTextView: TextView? = null
    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    protected var bannerController: BannerController? = null
        private set
    private var atTop = false
    private var fullscreen = false
    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    private var destroyed = false
    private var exitHintShown = false
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private lateinit var layerManager: LayerManager
    private var overlayManager: OverlayManager? = null
    var gestureHandler: MapGestureHandler? = null
        private set
    private var mapReady = false
    private var isServiceBound: Boolean = false
    private var autoHideEnabled = false
    private var lastLayerId: Long = -1
    private val pendingActions = mutableListOf<Any?>()
    private var followLocation = true
    private var controlsEnabled = true
    private val serviceConnection = TrackingServiceConnection()

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        // Only a regained network triggers a redraw, so tiles can load again. A loss only marks
        // the map offline.
        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            mapView.redraw()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    override fun onPause() {
        super.onPause()
        Logger.i("TileMapActivity: onPause()")
        // These LayerPrefs values are cleared on every pause. Anything set while this activity is
        // in the background is applied once by onResume; -1 and null mean nothing is pending.
        LayerPrefs.setSelectedLayer(-1)
        LayerPrefs.setNext2Paint(null)
        LayerPrefs.setSecond2Paint(null)
        unbindTrackingService()
        stopTrackingIdleCheck()
        datafieldContainer?.detach()
        bannerController?.onPause()

        // Shared stores are released only when the activity is really finishing, not on a pause
        // caused by recreation or by another activity coming to the front.
        if (isFinishing) {
            Logger.i("TileMapActivity: shutDown()")
            LayerManager.release()
            WaypointDatabase.release()
            AppDatabase.release()
            RouteStore.release()
            TrackManager.release()
            CacheManager.release()
            MapAppSpecificsProvider.reset()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 15 is visible only while tracking is not idle and a datafield container exists and
        // is not shown. A null container hides it.
        menu.findItem(15)?.let { it ->
            it.isVisible = !isTrackingIdle() && datafieldContainer?.let {
                !it.shown
            } ?: false
        }
        return true
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.i("TileMapView: onRestoreInstanceState()")

        overlayManager?.restoreOverlays(this, savedInstanceState)

        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            lastLayerId = savedInstanceState.getLong("bkey.prev.layer.id")
        }

        // Restored only when the flag was saved. This mirrors onSaveInstanceState:
        // "bkey.map_northup" holds the inverse of controlsEnabled.
        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            autoHideEnabled = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            if (autoHideEnabled) {
                followLocation = savedInstanceState.getBoolean("bkey.map_in_sync")
                controlsEnabled = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }

        gestureHandler?.restoreState(savedInstanceState)

    }


    override fun onResume() {
        super.onResume()
        Logger.i("TileMapActivity: onResume()")

        // The binding is skipped while isServiceBound is set. onPause unbinds through
        // unbindTrackingService.
        if (!isServiceBound) {
            val trackingSrv = Intent(this, TrackingService::class.java)

            bindService(trackingSrv, serviceConnection, Context.BIND_AUTO_CREATE)
        }

        overlayManager?.also { oMgr ->
            if (LayerPrefs.getSelectedLayer() != -1L) {
                oMgr.showSelectedLayer(this, LayerPrefs.getSelectedLayer())
            }
            LayerPrefs.getNext2Paint()?.also {
                oMgr.setNext2Paint(it)
            }

            LayerPrefs.getSecond2Paint()?.also {
                oMgr.setSecond2Paint(it)
            }
        }

        // The route id is consumed once and reset to -1 even when no waypoint is found. An active
        // overlay 24 is removed when a route is added.
        if (LayerPrefs.getRoute2Paint() != -1L) {
            overlayManager?.also {
                val route = WaypointDatabase.getInstance(this).getWaypoint(LayerPrefs.getRoute2Paint())
                if (route != null) {
                    (it.getOverlay(2) as WaypointOverlay).addWaypoint(route)
                    if (it.isOverlayActive(24)) {
                        it.removeOverlay(24)
                    }
                    mapView.redraw()
                }
            }
            LayerPrefs.setRoute2Paint(-1)
        }

        overlayManager?.also {
            if (LayerPrefs.getMarkersToConfirm1().isNotEmpty()) {
                val waypointOverlay = it.getOverlay(2) as WaypointOverlay
                // Null entries in this list throw here.
                LayerPrefs.getMarkersToConfirm1().forEach { marker ->
                    waypointOverlay.addWaypoint(marker!!)
                }
            }
            if (LayerPrefs.getMarkersToConfirm2().isNotEmpty()) {
                val waypointOverlay = it.getOverlay(2) as WaypointOverlay
                LayerPrefs.getMarkersToConfirm2().forEach { marker ->
                    waypointOverlay.removeWaypoint(marker.id)
                }
            }
        }
        exitHintShown = false
        // Replays the current zoom level only once the map is ready, so zoom-dependent UI matches
        // the map after resuming.
        if (mapReady) {
            onZoomLevelChanged(mapView.zoomLevel)
        }
        bannerController?.onResume()

        /**
         * Check if there's a message on the map-app properties and show it.
         */
        val mapAppSpecifics = MapAppSpecificsProvider.getInstance(this)
        // The startup message is shown once and then cleared. A pending layer waits for a later
        // resume in which no message is shown.
        if (mapAppSpecifics.startupMessage != null) {
            val msgDlg = MessageDialog()
            msgDlg.arguments = Bundle().apply {
                putString("msg", mapAppSpecifics.startupMessage)
                putBoolean("bt.neg.visible", false)
            }
            FragmentNavigator.showDialog(this, msgDlg)
            mapAppSpecifics.startupMessage = null
        } else if (pendingLayerInfo != null) {
            showPendingLayer()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        overlayManager?.saveOverlays(outState)

        val tOvl = mapView.tiledOverlay
        if (tOvl != null) {
            outState.putLong("bkey.overlay.id", tOvl.layerId)
        }
        // -1 means there is no previous layer, so nothing is stored.
        if (lastLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", lastLayerId)
        }
        // The three keys are written only together. onRestoreInstanceState reads the last two only
        // when the first is true.
        if (autoHideEnabled) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", followLocation)
            outState.putBoolean("bkey.map_northup", !controlsEnabled)
        }

        gestureHandler?.saveState(outState)
    }


    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // A null preferences object or key is ignored entirely.
        preferences ?: return
        key ?: return

        var reDrawIfOverlayExists = true
        when (key) {
            "map_tb_bottom" -> {
                atTop = preferences.getBoolean(key, false)
                // The activity is rebuilt with the other layout, so no redraw is requested.
                // gestureHandler is still notified below.
                recreate()
                reDrawIfOverlayExists = false
            }
            "cb_zoom_animation" -> {
                mapView.setShowZoomAnimation(
                    preferences.getBoolean("cb_zoom_animation", true)
                )
            }
            "cb_dovl_on_zoom" -> {
                mapView.setOption(
                    32,
                    preferences.getBoolean(key, true)
                )
            }
            "cb_units_compass_list", "cb_units_list" -> {
                overlayManager?.also {
                    if (it.isOverlayActive(24))
                        (it.getOverlay(24) as MarkerOverlay?)?.refreshUnits()
                }
            }
            "pref_list_map_orientation" -> {
                // controlsEnabled is true only for "track_up", which is also the default when the
                // value is missing.
                controlsEnabled = preferences.getString(
                    "pref_list_map_orientation",
                    "track_up"
                ) == "track_up"
            }
            "map.scale" -> {
                // Scale changes made before the map is ready are not applied here.
                if (mapView.isReady()) {
                    setMapScale(preferences.getFloat("map.scale", 1f))
                }
            }
            "cb_tap_zoom" -> {
                mapView.setTapZoomEnabled(
                    preferences.getBoolean("cb_tap_zoom", false)
                )
            }
            "cb_scale" -> {
                if (preferences.getBoolean("cb_scale", false)) {
                    showScaleBar()
                } else {
                    overlayManager?.run {
                        removeOverlay(11)
                    }
                }
            }
            "pref_list_map_zoombuttons_type" -> {
                val value = preferences.getString(
                    "pref_list_map_zoombuttons_type",
                    "normal"
                )
                getZoomControls().setType(
                    if (value == "large")
                        SMZoomControls.Type.Large else SMZoomControls.Type.Normal
                )
            }
            "cb_overzoom" -> mapView.setOption(
                16,
                preferences.getBoolean(key, true)
            )
            "cb_keep_display_active" -> {
                mapView.keepScreenOn =
                    preferences.getBoolean("cb_keep_display_active", false)
            }
            "cb_map_pinch_rotate" -> {
                mapView.setOption(
                    8,
                    preferences.getBoolean("cb_map_pinch_rotate", true)
                )
            }

        }
        gestureHandler?.onPreferenceChanged(preferences, key)
        if (reDrawIfOverlayExists) {
            mapView.redraw()
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return gestureHandler?.onSingleTapConfirmed(e) ?: false
    }

    fun navigateRoute(navRoute: RouteTracker) {
        showNavRoute(navRoute)
        // Without a bound binder the route is only shown, and navigation does not start.
        getTrackingServiceBinder()?.startNavigation(navRoute)
    }

    open fun createRouteFromTrack(trackId: Long) {
        getTrackingServiceBinder()?.let {
            TrackingActions.createRoute(this, it, trackId) { rslt ->
                if (rslt.isSuccess) {
                    val wpId: Long? = rslt.itemId
                    val errorPair = rslt.navRoute
                    if (wpId != null)
                        showCreatedItems(longArrayOf(wpId))
                    else if (errorPair != null)
                        showNavRoute(errorPair)
                }
            }
        }
    }

    fun showTutorial(lastHashCode: Int) {
        // Guards against adding the fragment to a finishing or destroyed activity.
        // commitAllowingStateLoss also allows the commit after the state has been saved.
        if (!isFinishing && !destroyed) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(ResIds.Anim.enter, ResIds.Anim.exit)
                .add(ViewIds.tutorialContainer, TutorialFragment(), "frg_tut")
                .commitAllowingStateLoss()
        }
    }

    override fun onPositiveButtonClicked(requestCode: Int, data: Intent?) {
        super.onPositiveButtonClicked(requestCode, data)
        when (requestCode) {
            2314 -> showLayerList()
            2315 -> leaveMaxZoom()
            2316 -> {
                val layerInfo = data?.getParcelableExtra<LayerSnapshot>("layer_info")
                if (layerInfo != null) {
                    applyLayerInfo(layerInfo)
                }
            }
            34543 -> {
                // A missing extra yields -1 and is ignored, as is missing data.
                val wpIdArg = data?.getLongExtra("wpId", -1)
                if (wpIdArg != null && wpIdArg != -1L) {
                    // The lookup runs on the IO dispatcher. The refresh runs afterwards on the
                    // main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            WaypointLookupCoroutine(this@MapActivity, wpIdArg)
                        }
                        gestureHandler?.refresh()
                    }
                }
            }
            623476 -> {
                // Without a tiled overlay nothing happens.
                val tileMapLayer = mapView.tiledOverlay ?: return
                if (tileMapLayer is TileOobLayer) {
                    zoomToBBox(tileMapLayer.boundingBox)
                }
            }
            623477 -> {
                val tileMapLayer = mapView.tiledOverlay ?: return
                if (mapView.zoomLevel < tileMapLayer.minZoomLevel) {
                    // below the overlay's minimum zoom level: zoom to it
                    mapView.zoomTo(tileMapLayer.minZoomLevel)
                } else {
                    // otherwise zoom to the overlay's maximum zoom level
                    mapView.zoomTo(tileMapLayer.maxZoomLevel)
                }
                mapView.redraw()
            }
        }
    }

    override fun onItemsSelected(trackIds: LongArray) {
        showItems(trackIds, true)
    }

    protected open fun getContentLayout(useDrawerAsBase: Boolean): Int {
        // atTop holds the "map_tb_bottom" preference. When it is true, the bottom-toolbar layout
        // is used.
        return if (atTop) LayoutIds.activityMapToolbarBottom else LayoutIds.activityMap
    }

    override fun onNegativeButtonClicked(requestCode: Int, data: Intent?) {
        super.onNegativeButtonClicked(requestCode, data)
        when (requestCode) {
            // Declining either overlay prompt drops the tiled overlay and its state fragment.
            623476, 623477 -> {
                setTiledOverlay(null)
                mapView.redraw()
                removeFragment("frg_toverlay_state")
            }
        }
    }

    /**
     * Helper method to open the [AddWaypointFromCoordinatesActivity] with the specified
     * latitude and longitude.
     *
     * @param lat Latitude.
     * @param lon Longitude.
     */
    fun openAddWaypointFromCoordinates(lat: Double, lon: Double) {
        val wpActIntent = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
        wpActIntent.putExtra("coords.latlon", doubleArrayOf(lat, lon))
        startActivity(wpActIntent)
    }

    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, position: Int): Boolean {
        // When the selection handler consumes the layer, no layer is set and false is returned.
        if (getLayerSelectionHandler().handleSelection(this, layerInfo)) {
            return false
        }

        val tlp = layerManager.getLayer(this, layerInfo.id)
        // The return value of setMapLayer is both passed to onMapLayerSet and returned to the
        // caller.
        val hasSnapshots = setMapLayer(tlp)
        onMapLayerSet(hasSnapshots, tlp)
        return hasSnapshots
    }

    /**
     * @param bbox The bounding-box to calculate the zoom level and center for.
     * @param padding Zoom levels added to the level that fits the bbox.
     */
    protected fun getCenterZoom(bbox: BoundingBox, padding: Int): CenterZoom {
        var tmpZoom = mapView.getZoomLevelToFit(bbox) + padding
        val tlayer = mapView.tiledMapLayer
        // Clamps the zoom to the layer's range. The upper bound is applied last, so maxZoomLevel
        // wins over every lower bound. Example: fit 12 plus padding 2 gives 14; with a layer range
        // of 3..13 the result is 13. Without a tiled layer the range is 0..16, still raised to
        // uniqueTileZoomLevel.
        tmpZoom = Math.min(
            tlayer?.maxZoomLevel ?: 16,
            Math.max(mapView.uniqueTileZoomLevel, Math.max(tlayer?.minZoomLevel ?: 0, tmpZoom))
        )
        return CenterZoom(bbox.getCenter(), tmpZoom)
    }

    fun leaveMaxZoom() {
        // Zooms out only when a tiled layer exists and the map sits exactly at its maximum zoom
        // level. The views are updated in every case.
        if (mapView.tiledMapLayer?.let { mapView.zoomLevel == it.maxZoomLevel } == true) {
            mapView.zoomOut()
            mapView.refreshTiles(null)
        }
        gestureHandler?.updateViews()
    }
}
