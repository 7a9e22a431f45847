package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import com.google.android.material.snackbar.Snackbar
import dialogs.AdvancedAppSettingsFragment
import dialogs.ExportLayerD
import dialogs.JumpToLocListener
import dialogs.MapSettingsFragment
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.NavWarningDialog
import app.waypoint.ui.RouteActionDialog
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import overlays.FrameLevels
import overlays.FrameOverlay
import overlays.GroundOverlay
import res.AnimResources
import shapes.ShapeFeature
import store.CachedLayerStore
import app.routes.LayerManager
import store.ShapeStore
import app.util.ErrorLogger
import utils.FragmentUtils
import utils.ViewUtils
import utils.toUserMessage

abstract class MapActivity : TrackingActivity(), TileMapViewCallback, MapViewHost,
    ZoomActions.Listener, ItemOverlay.ItemListener,
    SharedPreferences.OnSharedPreferenceChangeListener, MessageDialog.DialogListener,
    ExportLayerD.Listener, RouteActionDialog.Listener,
    AdvancedAppSettingsFragment.Listener,
    MapSettingsFragment.Listener, JumpToLocListener, ExportProgressListener,
    TiledMapLayer.TileLoadListener {

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    /*
     * Updates the overlay opacity seekbar. It is only shown if the layer is of type
     * BaseLayerAndOverlay, in which case the opacity of its overlay is adjustable.
     */
    private fun updateOverlayOpacityUi(tml: TiledMapLayer?) {
        /**
         * The seekbar only appears for layers that combine a base layer with an adjustable
         * overlay. Every other type hides it.
         */
        if (tml?.layerType == TiledMapLayer.LayerKind.BaseLayerAndOverlay) {
            seekbarOverlayOpacity.setLabel(tml.getLocalizedLabel(this))
            (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).percent =
                tml.opacity
            viewSwitcherOverlayOpacity.visibility = View.VISIBLE
        } else {
            viewSwitcherOverlayOpacity.visibility = View.GONE
        }
    }

    /*
     * If the overzoom-indicator is clicked an info-dialog is shown as long as the
     * NavWarningDialog says it should be shown. Otherwise the mapView is told to reset
     * its overzoom.
     */
    private fun onOverzoomTvHintClick(view: View) {
        // The same key is passed as "pref_key" below, so the check and the dialog use one setting.
        if (NavWarningDialog.shouldShow(this, "overzoom_tv_hint")) {
            val dlg = NavWarningDialog()
            val b = Bundle()
            b.putString("title", getString(R.string.what_this_means_q))
            b.putString("msg", getString(R.string.overzoom_explained))
            b.putString("pref_key", "overzoom_tv_hint")
            dlg.arguments = b
            FragmentUtils.showDialog(this, dlg)
        } else {
            mapView.resetOverZoom()
        }
    }

    /**
     * Whether the overzoom hint may be shown.
     */
    private var isDrawing = false

    /**
     * `true` once the map is ready; until then actions are queued in [pendingActions].
     */
    private var mapReady = false

    private lateinit var layerManager: LayerManager
    private var overlayManager: OverlayManager? = null
    private var gestureHandler: MapTouchController? = null

    private var hasPendingLocation: Boolean = false

    private var followLocation = true

    /**
     * The map legend fragment, if any.
     */
    private var mapLegendFragment: MapLegendFragment? = null

    /**
     * Keep the attribution container.
     */
    private lateinit var attributionContainer: LinearLayout

    /**
     * Callbacks for the network.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Container of the SeekBar to adjust the opacity of the (tiled) overlay.
     */
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher

    /**
     * Bottom Seekbar to set the opacity of the current overlay tile-layer.
     */
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    /**
     * The MapView.
     */
    lateinit var mapView: ScreenTileMapView2

    /**
     * The zoom controls.
     */
    lateinit var zoomControls: SMZoomControls

    lateinit var rootView: RelativeLayout

    /**
     * Time at which the overzoom hint was last shown.
     */
    private var lastOverzoomHintTime = 0L

    /*
     * This method is called as an interface method of MapView's ZoomListener.
     * It shows an overzoom hint if the overzoom step has grown and the last hint is
     * older than 15 seconds.
     */
    override fun onZoomChanged(newZoom: Float) {
        updateZoomControls(mapView.zoomLevel)
        val currentOz = mapView.overZoomStep

        updateZoomLabels(mapView.baseScale, currentOz)

        val nowMs = System.currentTimeMillis()
        // The hint appears only while isDrawing is set and the overzoom step has grown past the
        // step at which the hint was last shown.
        if (isDrawing && currentOz > lastOverZoomStep) {
            // The hint is shown at most once per 15 s. After a hint at t = 0, the next one can
            // come at 15,001 ms at the earliest.
            if (nowMs - lastOverzoomHintTime > 15000L) {
                registerMapListener()

                Snackbar.make(rootView, R.string.what_this_means_q, Snackbar.LENGTH_LONG)
                    .setAction(R.string.info) {
                        onOverzoomHintClick(it)
                    }
                    .show()

                // Both values are stored only when a hint is shown. A step increase inside the 15
                // s window does not move lastOverZoomStep, so later zooms are still compared with
                // the older step.
                lastOverzoomHintTime = nowMs
                lastOverZoomStep = currentOz
            }
        }
    }

    /**
     * Overzoom step at which the hint was last shown.
     */
    private var lastOverZoomStep = 0

    /*
     * Shows a dialog explaining the overzoom and stops further overzoom hints.
     */
    private fun onOverzoomHintClick(view: View) {
        val dlg = NavWarningDialog()
        val b = Bundle()
        b.putString("title", getString(R.string.overzoom_title))
        b.putString("msg", getString(R.string.overzoom_explained))
        b.putString("pref_key", "overzoom_hint")
        dlg.arguments = b
        FragmentUtils.showDialog(this, dlg)
        // Clearing isDrawing turns off the snackbar hint in onZoomChanged.
        isDrawing = false
    }

    private var datafieldContainer: OnMapDatafieldContainer? = null

    /**
     * Shows the tracks with the given ids, if there are any.
     */
    private fun showRoutesOrTracks(ids: LongArray?, centerOnRoute: Boolean) {
        if (ids != null && ids.isNotEmpty()) {
            refreshWaypoints(ids, centerOnRoute)
        }
    }

    /*
     * This checks the intent for a "what" to do. Returns true if the intent was handled.
     */
    private fun handleLaunchIntent(intent: Intent): Boolean {
        // check local intent-extra "as_action"
        val extras = intent.extras
        // "as_action" is checked first. An unknown value falls through to the ACTION_VIEW handling
        // below.
        if (extras != null && extras.containsKey("as_action")) {
            when (extras.getString("as_action")) {
                "start_locate_me" -> {
                    runWhenMapReady { startLocateMe() }
                    return true
                }
                "start_trackrecord" -> {
                    runWhenMapReady { startTrackRecord() }
                    return true
                }
            }
        } else if (extras != null && extras.containsKey("map_start_location")) {
            // The intent counts as handled even when the start location is missing.
            val center: GeoPoint? = extras.getParcelable("map_start_location")
            if (center != null) {
                runWhenMapReady(createCenterRunnable(center))
            }
            return true
        }

        // Every "what" value below is honoured only for ACTION_VIEW intents.
        if (intent.action != Intent.ACTION_VIEW) {
            return false
        }

        val what = extras?.getString("com.miberen.view.what")

        ErrorLogger.log("parseIntent: what $what")
        // From here on, extras is non-null, so the "!!" uses below cannot throw.
        if (what == null || extras == null) {
            return false
        }

        when (what) {
            "com.miberen.view.tracks", "com.miberen.view.track" -> {
                val ids: LongArray?
                ids = intent.getLongArrayExtra("trackIds")
                if (ids != null && ids.isNotEmpty()) {
                    val centerMapOnTrack = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenMapReady { showTracksOnMap(ids, centerMapOnTrack) }
                    return true
                }
            }

            "com.miberen.view.wpoints" -> {
                val waypoints = MapAppUtils.getWaypointsFromIntent(intent)
                if (waypoints != null) {
                    // A present but empty waypoint list still counts as handled, with nothing
                    // queued.
                    if (!waypoints.isEmpty()) {
                        runWhenMapReady(createWaypointsRunnable(waypoints))
                    }
                }
                return true
            }

            "com.miberen.view.wpoints_ids" -> {
                // A missing "wps_ids" extra returns false at once. An empty array falls through to
                // the final return false.
                if (!intent.hasExtra("wps_ids")) {
                    return false
                }
                val wsIds = intent.getLongArrayExtra("wps_ids")
                if (wsIds != null && wsIds.isNotEmpty()) {
                    runWhenMapReady(createWaypointIdsRunnable(wsIds))
                    return true
                }
            }

            "com.miberen.view.searchresults" -> {
                val res = intent.getParcelableArrayListExtra<Parcelable>("searchResults")
                if (res != null && !res.isEmpty()) {
                    runWhenMapReady(createSearchRunnable(res))
                }
                return true
            }

            "com.miberen.view.route" -> {
                val routeIds = intent.extras!!.getLongArray("routeIds")
                if (routeIds != null && routeIds.isNotEmpty()) {
                    runWhenMapReady { editRoutes(routeIds) }
                    return true
                }
            }

            "com.miberen.view.bbox" -> {
                if (extras.containsKey("bbox")) {
                    runWhenMapReady { showBoundingBox(extras) }
                }
                return true
            }

            "com.miberen.view.vector_fts" -> {
                val id = intent.getLongExtra("shapeId", -1L)
                runWhenMapReady { showVectorFeature(id) }
                return true
            }

            "com.miberen.cached_layer" -> {
                val id = intent.getLongExtra("blkDlId", -1L)
                runWhenMapReady { showCachedLayer(id) }
                return true
            }

            "com.miberen.view.track_segment" -> {
                val trackId = intent.getLongExtra("trackId", -1L)
                val trackSegmentIdx = intent.getIntExtra("track.segment", -1)
                // -1 is the "absent" value for both extras. The intent is handled even if nothing
                // is shown.
                if (trackId != -1L && trackSegmentIdx != -1) {
                    val centerMapOnTrack = intent.getBooleanExtra("centerMapOnTrack", true)
                    runWhenMapReady { showTrackSegment(trackId, trackSegmentIdx, centerMapOnTrack) }
                }
                return true
            }

            "com.miberen.edit.route" -> {
                val routeIds = intent.extras!!.getLongArray("routeIds")
                if (routeIds != null && routeIds.isNotEmpty()) {
                    runWhenMapReady { startRouteEdit(routeIds) }
                    return true
                }
            }

            "view_new_msgs" -> {
                // This runs at once, not deferred until the map is ready.
                MapAppSpecificsProvider.getInstance(this).reset()
                return true
            }

            "calc_route" -> {
                val geoPoints = extras.getParcelableArrayList<GeoPoint>("agPoints")
                // At least two points are needed to form a route; fewer are ignored but still
                // count as handled.
                if (geoPoints != null && geoPoints.size >= 2) {
                    runWhenMapReady { setRoutePoints(geoPoints) }
                }
                return true
            }

            "bd_am" -> {
                runWhenMapReady { restoreTrimBounds(intent) }
                return true
            }

            "measurement" -> {
                val infoId = extras.getLong("measure_info_id", -1L)
                if (infoId != -1L) {
                    runWhenMapReady { selectTrackOnMap(infoId) }
                }
                return true
            }

            "measure_wps" -> {
                if (intent.hasExtra("wps_ids")) {
                    val wsIds = intent.getLongArrayExtra("wps_ids")
                    wsIds?.let {
                        runWhenMapReady {
                            applyWaypointIds(
                                this@MapActivity,
                                wsIds
                            )
                        }
                    }
                }
                return true
            }
        }
        // This is reached for unknown "what" values and for the track and route cases with missing
        // or empty id arrays.
        return false
    }

    /** If the map view is not ready the runnable will be added to the pending actions. */
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Until mapReady is set, actions are kept in arrival order instead of running against an
     * unready map.
     */
    private fun runWhenMapReady(runnable: Runnable) {
        if (mapReady) {
            runnable.run()
        } else {
            pendingActions.add(runnable)
        }
    }

    /*
     * Start Locate Me...
     */
    private fun startLocateMe() {
        TrackRouteOps.startLocate(this, trackingService)
    }

    private fun showViewOnUiThread(v: View) {
        // The visibility check runs on the calling thread, so no UI post is made for a view that
        // is already visible.
        if (v.visibility != View.VISIBLE) {
            runOnUiThread { showViewNow(v) }
        }
    }

    /*
     * Start Track recording...
     */
    private fun startTrackRecord() {
        TrackRouteOps.startRecord(this, trackingService)
    }

    /*
     * Shows the given view.
     */
    private fun showViewNow(v: View) {
        ViewUtils.showView(this, v)
    }

    private fun showTracksOnMap(ids: LongArray, centerMapOnTrack: Boolean) {
        showRoutesOrTracks(ids, centerMapOnTrack)
    }

    /**
     * If no tool is active and the legend is not yet added the new ScaleLegendFragment is added.
     *
     * @return true if no tool is active.
     */
    private fun showScaleLegend(): Boolean {
        gestureHandler?.let {
            if (!it.isAnyToolActive()) {
                val fragMan = supportFragmentManager
                // The "zscl" tag lookup keeps repeated calls from stacking a second legend
                // fragment.
                val fl = fragMan.findFragmentByTag("zscl")
                if (fl == null) {
                    fragMan.beginTransaction()
                        .add(rootView.id, ScaleLegendFragment(), "zscl")
                        .commit()
                }
                return true
            }
        }
        // This also returns false when there is no gesture handler.
        return false
    }

    private fun showTrackSegment(trackId: Long, trackSegment: Int, centerMapOnTrack: Boolean) {
        refreshLocation(trackId, trackSegment, centerMapOnTrack)
    }

    private fun editRoutes(routeIds: LongArray) {
        applyRoutes(routeIds)
    }

    private fun startRouteEdit(routeIds: LongArray) {
        overlayManager?.removeOverlay(10)

        // Only the first route id is edited. The one caller checks that the array is non-empty.
        gestureHandler?.startRouteSessionForId(routeIds[0])
    }

    private fun showBoundingBox(extras: Bundle) {
        val bbox = extras.getParcelable<BoundingBox>("bbox")
        if (bbox != null) {
            // With an explicit zoom, the map centres on the box and uses that level. Otherwise the
            // zoom is chosen to fit the box.
            if (extras.containsKey("zoom")) {
                mapView.setMapCenter(bbox.toGeoPoint())
                mapView.zoomTo(extras.getInt("zoom"))
                mapView.refreshMap()
            } else {
                fitBoundsWithZoom(bbox)
            }
        }
    }

    private fun showVectorFeature(id: Long) {
        try {
            val feat: ShapeFeature? = ShapeStore.getInstance(this).getFeature(this, id)
            if (feat != null) {
                var fo: GroundOverlay? = overlayManager?.getOverlay(27) as GroundOverlay?
                if (fo != null) {
                    fo.setFeature(feat)
                }
                // The map fits the feature's bounds even when no ground overlay is registered.
                fitBoundsWithZoom(feat.boundingBox)
                mapView.refreshMap()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_LONG).show()
        }
    }

    private fun showCachedLayer(id: Long) {
        try {
            val cl: CachedLayerStore.CachedLayer? = CachedLayerStore.getInstance(this).find(id)
            if (cl != null) {
                val layerId: Long = cl.layerId
                val tml = mapView.tiledMapLayer
                // The layer is toggled only when none is shown or the cached layer's id differs
                // from the current layer's timestamp.
                if (tml == null || (layerId != tml.timestamp)) {
                    layerManager.getLayer(this, layerId)?.let {
                        toggleTiledOverlay(it)
                    }
                }

                val bbox: BoundingBox? = cl.boundingBox
                if (bbox != null) {
                    val frameOverlay: FrameOverlay? =
                        overlayManager?.getOverlay(14) as FrameOverlay?
                    frameOverlay?.setLevels(FrameLevels(cl.minZoom, cl.maxZoom))
                    frameOverlay?.setBounds(bbox)
                    val caption =
                        cl.name + "\n" + getString(R.string.zoom_levels) + ": " + cl.minZoom + "  - " + cl.maxZoom
                    frameOverlay?.setLabel(caption)

                    mapView.setMapCenter(bbox.toGeoPoint())
                    // The map opens at the lowest zoom level stored for this cached layer.
                    mapView.zoomTo(cl.minZoom)
                    mapView.refreshMap()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_LONG).show()
        }
    }

    protected fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Open the app's route list.
     */
    fun openRouteList(routeId: Long) {
        startActivity(Intent(this, RouteListActivity::class.java).apply {
            putExtra("show_ads", mapState.showAds)
        })
    }

    override fun showNotImplemented(tag: Long) {
        findNearestWaypoint(tag)
    }

    /**
     * Open the app's track list.
     */
    fun openTrackList() {
        startActivity(Intent(this, TrackListActivity::class.java).apply {
            putExtra("show_ads", mapState.showAds)
        })
    }

    /**
     * Open the TripMaster Activity
     */
    fun openTripMaster() {
        val intent = Intent(this, TripMasterActivity::class.java).apply {
            putExtra("show_ads", mapState.showAds)
        }
        startActivity(intent)
        overridePendingTransition(AnimResources.enter, AnimResources.exit)
    }

    open fun showSearchResults(title: String, location: Location?, results: List<*>) {
        val i = Intent(this, SearchResultFragmentActivity2::class.java).apply {
            putExtra("title", title)
            location?.let { putExtra("loc.prc", it) }
        }
        startActivity(i)
    }

    /**
     * Open the app's waypoint list.
     */
    fun openWaypointList() {
        val intent = Intent(this, WaypointListActivity::class.java).apply {
            putExtra("show_ads", mapState.showAds)
        }
        startActivity(intent)
    }

    /**
     * Stops tracking and exits if the recording dialog check says so.
     */
    fun maybeCompleteStartup() {
        if (maybeShowRecordingDialog()) {
            stopTrackingAndExit()
        }
    }

    /**
     * @return Current track session if any.
     */
    val trackSession: MapTouchController?
        get() = gestureHandler

    /**
     * Keep track of the connected or disconnected state of the network.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Regaining a network clears offline mode and refreshes, so tiles can load again.
            // Losing it only sets the flag.
            mapView.isOffline = false
            mapView.refreshMap()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    companion object {
        fun dispatch(b: LayerSnapshot) {
            setActivityCallback(b)
        }
    }

    private val eventBus = DatafieldKeys()

    private var isServiceBound: Boolean = false

    private var lowerZoomLevelLayerId = -1L

    private var lastPanTime = 0L

    private val mapSettingsLazy: Lazy<MapSettingsLoader>

    private var pendingAction: Runnable? = null

    /**
     * Pan the map. Pans further if the last pan is older than 500 ms.
     * @param direction The direction to pan.
     */
    private fun panMap(direction: Direction) {
        val now = System.currentTimeMillis()
        // A pan more than 500 ms after the previous one is animated and moves a quarter of the
        // view. Quicker repeats are not animated and move a sixteenth. For a 1080 x 1920 view, a
        // smooth pan right moves 270 px; a rapid repeat moves 67.5 px.
        val smooth = now - lastPanTime > 500L
        val f = if (smooth) 4f else 16f

        val mapWidth = mapView.width
        val mapHeight = mapView.height
        val hMapWidth = mapWidth / f
        val hMapHeight = mapHeight / f
        var panX = 0f
        var panY = 0f
        when (direction) {
            Direction.DOWN -> {
                panX = 0f
                panY = hMapHeight
            }
            Direction.LEFT -> {
                panX = -hMapWidth
                panY = 0f
            }
            Direction.RIGHT -> {
                panX = hMapWidth
                panY = 0f
            }
            Direction.UP -> {
                panX = 0f
                panY = -hMapHeight
            }
        }

        mapView.pan(panX, panY, smooth)
        // Non-animated pans request a redraw here so each quick step shows at once.
        if (!smooth) {
            mapView.invalidate()
        }

        // The time is updated on every pan, so a held key keeps producing small, non-animated
        // steps until there is a 500 ms pause.
        lastPanTime = now
    }

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /*
     * Click handler of the zoom-in legend.
     */
    private fun onZoomInLegendClick(v: View) {
        handleZoomInLegendClick()
    }

    /*
     * Attribution clicked. Open the right-hand drawer if the attribution container is visible.
     */
    private fun onAttributionClick(v: View) {
        if (attributionContainer.visibility == View.VISIBLE) {
            drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }
}
