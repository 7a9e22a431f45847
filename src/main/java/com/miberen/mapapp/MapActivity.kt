/*
 * Runs the main map screen. onCreate builds the map view, overlay manager, gesture controller,
 * zoom controls, drawers and the map flags that come from preferences, then restores the base
 * layer in an IO coroutine and initializes the map with the stored center and zoom. Requests that
 * arrive before the map is ready, from the launch intent or onNewIntent, are queued in
 * pendingActions; onMapReady runs them in order and then sets mapReady. The tracking service
 * reports state bits through onTrackingStateChanged, and these choose the datafield mode, zoom,
 * navigation fragment and menu. Location updates recenter the map only while followLocation is
 * set. onPause clears the LayerPrefs selections and unbinds the service; onResume binds again and
 * applies what other screens stored in LayerPrefs or in the companion's pending snapshot.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.miberen.mapapp.ShapeGridViewFragmentActivity as ImageGridViewFragmentActivity
import layers.RangeOverlay as ScalebarOverlay
import com.miberen.mapapp.P2PRouteListFragmentActivity as RouteListActivity
import com.miberen.mapapp.TrackListFragmentActivity as TrackListActivity
import com.miberen.mapapp.WaypointListFragmentActivity as WaypointListActivity
import overlays.NavRouteOverlay as NavigableRouteOverlay
import com.miberen.mapapp.V11OptionsActivity
import com.miberen.mapapp.ScaleLegendFragment
import com.miberen.mapapp.ScaleLegendFragment as ZoomScaleFragment
import com.miberen.mapapp.FileTileLayer as LocalTiledMapLayer
import app.routes.WaypointDatabase as MapSettingsLoader
import com.miberen.mapapp.projection.Projection
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.view.WideSeekbar
import app.routes.AppDatabase
import app.routes.LayerManager
import app.routes.RouteStore
import app.routes.WaypointDatabase
import app.util.ActivityUtil
import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.FileUris
import app.util.FileUtils
import app.util.FragmentNavigator
import app.util.LocationProvider
import app.util.Logger
import app.util.MenuFlags
import app.util.NetworkUtils
import app.util.ResultHandler
import app.util.RouteMetrics
import app.util.SnackbarHelper
import app.util.UnitFormatter
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.NavWarningDialog
import dialogs.InputDialog as RouteActionDialog
import common.CommonStrings
import app.util.ShareFiles
import app.routes.CacheMapDatabase as CacheManager
import app.routes.TrackStorage as TrackManager
import com.miberen.mapapp.ui.ColorPaletteDialog as ColorPickerDialog
import dialogs.OptionsDialog as IconPickerDialog
import dialogs.InputDialog
import dialogs.LayerSettingsFragment
import dialogs.OptionsDialog
import dialogs.SelectionDialog
import dialogs.WaypointSelectionListener
import drawing.DrawingContainer
import com.miberen.mapapp.WaypointListFragment as WaypointFoldersFragment
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import geo.LocationSource
import model.Waypoint
import navigation.NavigationState
import app.routing.ResIds
import app.routes.LayerManager as LayerInfos
import lib.LibBools
import res.AppStrings as LibStrings
import res.AppStrings
import lib.R as LibR
import location.search.PlaceResult
import location.search.SearchTask
import location.search.searchTextLocationMulti
import com.miberen.mapapp.overlays.SearchResultsOverlay as RulerOverlay
import com.miberen.mapapp.MapActivity.LayerSnapshot as InstanceState
import app.routes.TrackStorage
import map.waypoint.WaypointOverlay
import layers.MarkerOverlay
import navigation.RouteTracker
import overlays.FrameLevels
import overlays.FrameOverlay
import layers.GroundOverlay
import layers.LabelOverlay
import layers.RangeOverlay
import res.AnimResources
import navigation.RouteTracker as NavigationRoute
import shapes.ShapeFeature
import app.routes.CacheMapDatabase as CachedLayerStore
import app.routes.TrackStorage as ShapeStore
import app.util.MenuFlags as BitFlags
import app.util.PrefsUtils as PreferenceUtils
import util.ScaleConverter
import app.util.FragmentNavigator as FragmentUtils
import app.util.ViewUtils
import app.util.userMessage as toUserMessage
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.MessageLog as ErrorHandler
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Abstract base activity showing the map.
 */
abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapViewHost,
    SharedPreferences.OnSharedPreferenceChangeListener,
    MessageDialog.DialogListener, SelectionDialog.Listener,
    WaypointSelectionListener,
    ExportProgressListener, TiledMapLayer.TileLoadListener,
    SearchTask.Listener, LayerSelector.Callback,
    InputDialog.Listener, OptionsDialog.Listener,
    ProjectionChangeListener {

    /**
     * Keeps one layer snapshot across activity instances. dispatch, restoreState and
     * setPendingLayer store it in pendingLayerInfo. onResume hands it to showPendingLayerInfo, but
     * only when no startup message is waiting, and that method clears it after one use.
     */
    companion object {

        private var pendingLayerInfo: LayerSnapshot? = null

        private var callback: LayerSnapshot? = null

		/**
		 * 32 * 32 * 4 evaluates to 4096.
		 */
		@JvmField
		val MAX_BUFFER = 32 * 32 * 4

        /**
         * Sets a LayerInfo object to be displayed.
         *
         * @param layer
         */
        fun dispatch(layer: LayerSnapshot) {
            pendingLayerInfo = layer
        }

        /**
         * InstanceState is an import alias of LayerSnapshot, so this stores the snapshot exactly
         * as dispatch does.
         */
        fun restoreState(state: InstanceState) {
            dispatch(state)
        }

        fun setActivityCallback(snapshot: LayerSnapshot) {
            callback = snapshot
        }

        /**
         * Unlike dispatch, this accepts null, which drops a snapshot that onResume has not shown
         * yet.
         */
        fun setPendingLayer(layerInfo: LayerSnapshot?) {
            pendingLayerInfo = layerInfo
        }
    }

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private val tracksAvailable: Boolean = false

    private val mapSettings = ScaleConverter()

    /**
     * onCreate and onSharedPreferenceChanged set this from the map_tb_bottom preference.
     * updateScalebar, updateScalebarLayer and inflateDatafieldContainer read it to place the
     * scalebar and the datafield panel.
     */
    private var atTop: Boolean = false

    lateinit var rootView: RelativeLayout

    /**
     * initBanner fills this through setLastHeading with the banner height. At the bottom,
     * updateScalebar adds it to the scalebar range so the bar stays above the banner.
     */
    private var lastBearing: Float = 0f
    /**
     * Holds the last non-null location seen by updateLocationAndOverlays. setFollowLocation
     * recenters on it, and isAutoCenterActive refuses to follow while it is null.
     */
    private var lastLocation: Location? = null
    /**
     * Height in pixels taken from the stub's layout params in inflateDatafieldContainer. While the
     * panel is shown, updateScalebar lifts the bar by this amount.
     */
    private var datafieldHeight: Float = 0f
    private var datafieldContainer: OnMapDatafieldContainer? = null
    /**
     * True while location updates recenter the map. It starts true, so the first fix centers the
     * map. onSaveInstanceState keeps it only when autoHideEnabled is set.
     */
    private var followLocation: Boolean = true
    /**
     * Set after the first zoom-to-fit of a forced update, so the locate-me zoom happens once per
     * activity instance and later fixes keep the user's zoom.
     */
    private var isAutoCentering: Boolean = false
    /**
     * Set after the first centered update that is not forced. That update also raises the zoom to
     * at least 12.
     */
    private var centeredOnce: Boolean = false

    private val datafieldKeys = DatafieldKeys()

    /**
     * When false, the map is in north-up mode: the north-up button is set to !controlsEnabled, and
     * updateLocationAndOverlays skips GPS_DELTA scaling. It is saved inverted under
     * bkey.map_northup.
     */
    private var controlsEnabled: Boolean = true

    /**
     * Id of the base layer last passed to setMapLayer. getTiledOverlayId and the layerId property
     * return it.
     */
    private var currentLayerId: Long = 0L

    private lateinit var locationSyncButton: FadeButton
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    private lateinit var northUpButton: NorthUpButton
    private lateinit var btInfo: View

    // Handles hardware keys: d-pad pans, +/- keys zoom, letter keys trigger actions
    private fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // Keys not listed here return false, so onKeyDown falls back to super.onKeyDown. The null
        // passed to zoomIn and zoomOut is the same argument the zoom buttons use.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> panMap(Direction.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> panMap(Direction.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> panMap(Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panMap(Direction.RIGHT)
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_NUMPAD_SUBTRACT ->
                mapView.zoomOut(null)
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_NUMPAD_ADD -> mapView.zoomIn(null)

            // C only switches following on. When the map already follows, nothing happens.
            // Otherwise setFollowLocation recenters on lastLocation at once.
            KeyEvent.KEYCODE_C -> {
                if (!followLocation) setFollowLocation(true)
            }
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.toggleRecording()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingActions.refreshState(this, getTrackingService())
            KeyEvent.KEYCODE_T -> openTripMaster()
            else -> return false
        }
        return true
    }

    /**
     * Shared by the L and N keys, the tracking menu item and onTrackingStateChanged. The service
     * may be null here; it is handed to TrackingActions as it is.
     */
    override fun refreshTrackingState(){
        TrackingActions.refreshState(this, getTrackingService())
    }

    // Stops following the location while a recording state other than 0 is reported
    private fun stopFollowingIfIdle() {
        // A RemoteException while reading the state is logged, and the follow state stays as it
        // was.
        try {
            if (getTrackingService() == null) {
                return
            }
            val service = getTrackingService()
            if (service != null && service.getTrackingState() == 0) {
                return
            }
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
            return
        }
        if (followLocation) {
            followLocation = false
        }
    }

    private fun hideLocationSyncButton() {
        locationSyncButton.hide()
    }

    private fun setFollowLocation(follow: Boolean) {
        // Returns early when the state does not change, so repeated calls neither recenter nor
        // flip the button. Switching on recenters at once on lastLocation instead of waiting for
        // the next fix.
        if (followLocation == follow) {
            return
        }
        followLocation = follow

        if (follow && lastLocation != null) {
            mapView.setMapCenter(lastLocation!!)
            mapView.postInvalidate()
        }

        if (followLocation) {
            // The sync button's content description changes only when the gesture controller
            // reports that it actually hid or showed the navigation instructions.
            if (gestureHandler?.hideNavInstructions() == true) {
                locationSyncButton.contentDescription = getString(R.string.location_sync_on)
            }
        } else {
            if (gestureHandler?.showNavInstructions() == true) {
                locationSyncButton.contentDescription = getString(R.string.location_sync_off)
            }
        }

        if (follow) {
            hideLocationSyncButton()
        } else {
            showLocationSyncButton()
        }
    }

    /** A recording that starts follows the own position on the map. */
    override fun onTrackRecordingStarted() {
        setFollowLocation(true)
    }

    /** Navigation follows the own position on the map. */
    override fun onRouteNavigationStarted() {
        setFollowLocation(true)
    }

    /**
     * Asks the overlay manager for overlay 11 with the snap padding, which getOrCreateOverlay
     * creates if it is absent. onMapReady calls this, and so does switching the cb_scale
     * preference on.
     */
    private fun updateScalebarLayer() {
        val padding = MapAppUtils.getSnapPadding(this, mapView, atTop)
        overlayManager?.getOrCreateOverlay(11, padding)
    }

    // Moves the scalebar so that it is not covered by the datafield container
    private fun updateScalebar() {
        if (overlayManager?.hasOverlay(11) == true) {
            val ovl = overlayManager?.getOverlay(11) as ScalebarOverlay
            val datafieldShown = datafieldContainer?.isVisibleAndShown() ?: false

            // At the bottom, the range is the base size, plus the panel height while the panel is
            // shown, plus the banner height. For example, 20 + 120 + 50 gives 190. Tiles are
            // refreshed only when setRange returns true. At the top, side layouts leave the
            // scalebar untouched.
            if (!atTop) {
                if (ovl.setRange(ovl.baseSize() + (if (datafieldShown) datafieldHeight else 0f) + lastBearing)) {
                    mapView.refreshTiles()
                }
            } else if (!resources.getBoolean(LibR.bool.sideLayout) &&
                ovl.setRange(MapAppUtils.getSnapPadding(this, mapView, atTop))) {
                mapView.refreshTiles()
            }
        }
    }

    /**
     * Used through eventListener, which createEventListener builds. Regaining a network switches
     * the map back online and refreshes tiles; losing one only marks the map offline, and no
     * refresh is needed.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.refreshTiles()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * The panel is shown only when a mode is active and the per-mode record preference allows it.
     * datafieldKeys supplies the key, and a missing value counts as true. Otherwise the panel is
     * hidden, which also happens when every mode ends.
     */
    private fun handleDatafieldRecord(trackingState: Int, showLive: Boolean, mode: DatafieldKeys.DatafieldMode) {
        var show = showLive
        if (show) {
            val syncStateSetting = datafieldKeys.keyOrDefault(mode, "cb.df.record")
            val defPrefs = getDefaultPreferences()
            if (defPrefs.getBoolean(syncStateSetting, true)) {
                showDatafieldForMode(mode)
            } else {
                show = false
            }
        }

        setDatafieldVisible(show)
    }

    /**
     * Compares only the bits under mask. With mask 3168, modifiedBits 1024 and newFlags 0 give
     * 1024 != 0, so the result is true; equal masked bits give false.
     */
    private fun maskedFlagsChanged(modifiedBits: Int, newFlags: Int, mask: Int): Boolean {
        return (modifiedBits and mask) != (newFlags and mask)
    }

    /**
     * onResume sets this after binding and onPause clears it after unbinding, so each resume binds
     * once. scheduleDelayedCenter requires it to be set.
     */
    private var isServiceBound: Boolean = false
    private var bannerShown: Boolean = false

    private val serviceConnection: TrackingServiceConnection by lazy { TrackingServiceConnection(this) }

    /**
     * The layer builds its own attribution view. A null view hides the container; see
     * setAttributionView.
     */
    private fun updateAttribution(layer: TiledMapLayer) {
        setAttributionView(layer.createOverlayView(this, attributionContainer, layoutInflater))
    }

    private fun updateStatusView(event: Int) {
        // Busy, meaning any bit of 126, takes precedence over notice (256). With neither, the
        // status container is hidden, but only if it is not already GONE.
        if(MenuFlags.hasFlags(event, 126)) {
            statusTV.setText(R.string.status_busy)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.setIndeterminate(true)
            SnackbarHelper.show(this, statusContainer)
        } else if(MenuFlags.hasFlags(event, 256)) {
            statusTV.setText(R.string.status_notice)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            SnackbarHelper.show(this, statusContainer)
        }
        else if(statusContainer.visibility != View.GONE)
        {
            SnackbarHelper.hide(this, statusContainer)
        }
    }

    private fun scheduleDelayedCenter() {
        // Posts the rating prompt 1.5 s later with the stored start count app_sc. It runs only
        // when the dimenGutter resource is true, the service is bound, the map is ready and the
        // tracking state is 0. onMapReady calls it after setting mapReady, which is why it comes
        // last there.
        if (resources.getBoolean(R.bool.dimenGutter) && isServiceBound && mapReady && getTrackingService() != null) {
            val service = getTrackingService()
            if (service != null && service.getTrackingState() == 0) {
                rootView.postDelayed({
                    RateAppDialogFragment.maybeShowRatingDialog(
                        this@MapActivity,
                        getDefaultPreferences().getInt("app_sc", 0)
                    )
                }, 1500)
            }
        }
    }

    private fun maybeShowRecordingDialog(): Boolean {
        // Returns true when the caller may go on: no service, no dialog needed, or a
        // RemoteException. Returns false after showing RecordingDialogFragment. Back handling and
        // maybeCompleteStartup use the result to decide whether to exit.
        if (getTrackingService() == null) {
            return true
        }
        try {
            val trackingState: Int = getTrackingService()?.getTrackingState() ?: 0
            if (RecordingDialogFragment.shouldShow(trackingState)) {
                FragmentNavigator.show(this, RecordingDialogFragment())
                return false
            }
        } catch (e: RemoteException) {
            ErrorLogger.log(e)
        }
        return true
    }

    private fun applyTrackLocation(tol: TileOobLayer?) {
        // Fits the map to the layer's tile bounds, clamped to its zoom range. A null layer does
        // nothing.
        tol?.let {
            fitBoundsWithZoom(it.tileBounds, it.minZoomLevel, it.maxZoomLevel)
            return
        }
    }

    /**
     * Any earlier attribution view is removed, so the container holds at most the one view passed
     * in.
     */
    private fun setAttributionView(v: View?) {
        if (v != null) {
            attributionContainer.removeAllViews()
            attributionContainer.addView(v)
            attributionContainer.visibility = View.VISIBLE
        } else {
            attributionContainer.visibility = View.GONE
        }
    }

    /**
     * Updates the map and the overlays for a new location.
     */
    override fun updateLocationAndOverlays(
        loc: Location?,
        source: LocationSource?,
        isInitial: Boolean,
        forceUpdate: Boolean
    ) {
        // No map work is done once the activity is finishing.
        if (isFinishing) {
            return
        }

        // Overlays receive every update, including null locations, before the map is moved.
        overlayManager?.onLocationChanged(loc, source, forceUpdate)

        if (loc != null) {
            lastLocation = loc

            // Zoom-to-fit needs a forced update, the zoom-to-fit locate-me preference, no earlier
            // auto zoom, following on, a fix with accuracy, and a laid-out view. The box is twice
            // the accuracy, so 25 m gives a 50 m square, and zoomForScale picks the level that
            // fits it.
            if (forceUpdate && getDefaultPreferences().getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit"
                && !isAutoCentering && followLocation && loc.hasAccuracy() && mapView.width > 0) {
                val size = loc.accuracy * 2
                val zoom = mapView.zoomForScale(size, size)
                if (mapView.zoomLevel != zoom) {
                    setZoomLevel(zoom)
                    isAutoCentering = true
                }
            }

            if (followLocation) {
                // A GPS_DELTA source sets the map scale from its value, but only while
                // controlsEnabled is true.
                if (controlsEnabled && source?.type() == LocationSource.Type.GPS_DELTA) {
                    val scale = if (tracksAvailable) {
                        mapSettings.convertScale(source.value())
                    } else {
                        source.value()
                    }
                    mapView.setScale(scale, false)
                }
                mapView.setMapCenter(loc)
                // The first centering that is not forced raises a zoom below 12 to 12; zooms of 12
                // or more are kept.
                if (!forceUpdate && !centeredOnce) {
                    if (mapView.zoomLevel < 12) {
                        setZoomLevel(12)
                    }
                    centeredOnce = true
                }

                mapView.postInvalidate()

                hideLocationSyncButton()

            } else {
                // While not following, the map stays put and the sync button is offered so the
                // user can recenter.
                showLocationSyncButton()
                mapView.postInvalidate()
            }
        } else {
            // With a null location, only a non-null source triggers a redraw.
            source?.let {
                mapView.postInvalidate()
            }
        }
    }

    private fun toggleInfoButton(waypointFlags: Int) {
        // Hides btInfo while any bit of 7808 is set and shows it again once none is. Visibility is
        // written only when it has to change.
        val hideInfo = MenuFlags.hasFlags(waypointFlags, 7808)
        if (hideInfo && btInfo.visibility == View.VISIBLE) {
            btInfo.visibility = View.GONE
            return
        }
        if (!hideInfo && btInfo.visibility == View.GONE) {
            btInfo.visibility = View.VISIBLE
        }
    }

    private fun inflateDatafieldContainer() {
        // The stub is inflated once; later calls return at once. The side layout sizes the panel
        // by width, other layouts by height, both from computeSizeConfig.
        if (datafieldContainer != null) return

        val datafieldStub = findViewById<ViewStub>(R.id.stubDatafield)
        val lp = datafieldStub.layoutParams as ViewGroup.MarginLayoutParams
        val res = getResources()
        val sideLayout = res.getBoolean(LibR.bool.sideLayout)
        val sizeInfo = OnMapDatafieldContainer.computeSizeConfig(this)
        lp.topMargin = res.getDimensionPixelOffset(LibR.dimen.datafieldTopMargin)
        val sizePx: Int = sizeInfo.size
        if (sideLayout) {
            lp.width = sizePx
        } else {
            lp.height = sizePx
        }

        // In the side layout this is the stub's own layout height, not sizePx. updateScalebar adds
        // this number while the panel is shown.
        datafieldHeight = lp.height.toFloat()

        datafieldContainer = datafieldStub.inflate() as OnMapDatafieldContainer

        // The panel sits on the left in side layouts; otherwise it goes to the top or bottom
        // according to atTop.
        datafieldContainer?.positionInfo = if (sideLayout) {
            SnackbarHelper.Position.Left
        } else if (atTop) {
            SnackbarHelper.Position.Top
        } else {
            SnackbarHelper.Position.Bottom
        }
        datafieldContainer?.setOnClickListener(View.OnClickListener {
            openTripMaster()
        })

        setDatafieldsShown(true)
    }

    private fun updateOverlayStateFragment(active: Boolean, layer: TiledMapLayer?) {
        val mgr = supportFragmentManager
        // The tag frg_toverlay_state is shared with removeFragmentsByTag and
        // onNegativeButtonClicked, which remove the same fragment.
        val fragment = mgr.findFragmentByTag("frg_toverlay_state")
        if (active) {
            // Falls back to rootView when the layout has no layerOverlayContainer. If the fragment
            // already exists, it only receives the new layer and is not added a second time.
            var ctn = rootView.findViewById<View>(R.id.layerOverlayContainer)
            if (ctn == null) ctn = rootView
            val ctnId = ctn.id
            if (fragment == null) {
                mgr.beginTransaction()
                    .setCustomAnimations(LibR.anim.slideIn, LibR.anim.slideOut)
                    .add(ctnId, MapStatusFragment(), "frg_toverlay_state")
                    .commit()
            } else if (layer != null) {
                (fragment as MapStatusFragment).updateOverlay(layer)
            }
        } else if (fragment != null) {
            mgr.beginTransaction().remove(fragment).commit()
        }
    }

    private fun loadTileLayersAsync(layerIds: LongArray) {
        // The layers are loaded on IO, and only the first is shown as the overlay. A null or empty
        // result leaves the current overlay unchanged.
        CoroutineScope(Dispatchers.Main).launch {
            val layers = withContext(Dispatchers.IO) {
                TiledCacheInfosLongIds.get(this@MapActivity, layerIds)
            }
            layers?.let {
                if (layers.isNotEmpty()) {
                    setOverlayLayer(layers.first())
                }
            }
        }
    }

    private fun applyMapState(state: LayerSnapshot) {
        val layerInfos = LayerInfos.getInstance(this)
        // A disabled snapshot names a base layer. It replaces the current base layer only when the
        // timestamps differ. An enabled snapshot is shown as the overlay.
        if(!state.enabled) {
            val layer = mapView.tiledMapLayer
            if(layer == null || layer.timestamp != state.layerId) {
                layerInfos.findLayer(this, state.layerId)?.let {
                    setMapLayer(it, false)
                }
            }
        } else {
            layerInfos.findLayer(this,state.layerId)?.let {
                setOverlayLayer(it)
            }
        }
        // With a source box, the map centers on it and zooms one level beyond the level that fits
        // it, for example 12 instead of 11.
        state.layerSource?.let {
            val zoom = mapView.getZoomLevelFor(it)
            mapView.setMapCenter(it.center())
            mapView.setZoomLevel(zoom + 1)
        }
        mapView.refreshTiles()
    }

    private fun unregisterNetworkListener() {
        networkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
    }

    // Shows the given overlay layer, or removes the overlay if it is already shown or null
    private fun toggleTiledOverlay(layer: TiledMapLayer?): Boolean {
        val activeLayer = mapView.tiledOverlay
        // Equal timestamps mean the same layer. Passing layer A while A is the overlay removes it
        // and returns false; passing B while A is shown replaces A and returns true. Null removes
        // the overlay.
        var layerActive = layer != null && (activeLayer == null || activeLayer.timestamp != layer.timestamp)
        if (layerActive) {
            setOverlayLayer(layer)
        } else {
            setOverlayLayer(null)
        }
        mapView.refreshTiles()
        return layerActive
    }

    lateinit var mapContainer: RelativeLayout

    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView

    /**
     * Recomputed on each onTrackingStateChanged call. It is true when a mode branch matched or the
     * 3168 bits are set. handleLocateAction and onCreateOptionsMenu read it.
     */
    private var gpsFixed: Boolean = false

    /**
     * Set only from saved state (bkey.need_check_loc_sync). When true, touching the map stops
     * following, and onSaveInstanceState stores the follow and north-up states.
     */
    private var autoHideEnabled: Boolean = false

    private var optionFlag: Boolean = false
    private var modeFlag: Boolean = false
    private var stateFlag: Boolean = false
    private var trackingFeatureEnabled: Boolean = false

    /**
     * Same as NetworkStateCallback, except that regaining a network calls mapView.refresh()
     * instead of refreshTiles().
     */
    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.refresh()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private fun showWaypoints(wPoints: List<Waypoint?>?) {
        // A null list does nothing, and null entries are dropped.
        if (wPoints == null) return

        CoroutineScope(Dispatchers.Main).launch {
            // Following stops first, so the next fix does not pull the map away from the
            // waypoints. Center and zoom are computed on Default and applied only if the activity
            // is still alive.
            setFollowLocation(false)
            val centerZoom = withContext(Dispatchers.Default) {
                ShowSelectedItemsContinuation(this@MapActivity, wPoints.filterNotNull().toMutableList())()
            }

            if (ActivityUtil.isAlive(this@MapActivity) && centerZoom != null) {
                mapView.apply {
                    mapCenter = GeoPoint(centerZoom.center)
                    zoomTo(centerZoom.zoom)
                    invalidate()
                }
            }
        }
    }

    private fun refreshOverlayItem(id: Long, index: Int, moveMap: Boolean) {
        // The waypoint is added to the overlay and boxed off the main thread. With moveMap set,
        // the map centers one level below the level that fits the box.
        overlayManager?.let { om ->
            CoroutineScope(Dispatchers.Main).launch {
                val bbox = withContext(Dispatchers.Default) {
                    om.addWaypoint(this@MapActivity, id)
                    settings.getWaypoint(id)?.let { BoundingBox.fromPoints(listOf(it)) }
                }

                if (ActivityUtil.isAlive(this@MapActivity)) {
                    mapView.redraw()
                    if (moveMap) {
                        bbox?.let {
                            moveToBounds(it, -1)
                        }
                    }
                    mapView.invalidate()
                }
            }
        }
    }

    override fun onTrackingStateChanged(flags: Int, changedFlags: Int) {

        // Any open options menu is closed because its items depend on the state;
        // invalidateOptionsMenu rebuilds it further down.
        closeOptionsMenu()

        // gpsFixed and the mode are recomputed from scratch on every call, so nothing from the
        // previous state carries over.
        gpsFixed = false
        var datafieldMode = DatafieldKeys.DatafieldMode.Undefined

        overlayManager?.onTrackingFlags(getTrackingService(), flags, changedFlags)

        var modeTrackingSet = false
        var modeNavigationSet = false
        var modeLocateMeSet = false

        // flag bits as reported by the tracking service
        if (MenuFlags.has(flags, 128)) {
            datafieldMode = DatafieldKeys.DatafieldMode.Track
            gpsFixed = true
            modeTrackingSet = true
        } else {
            MenuFlags.has(flags, 256)
        }

        refreshTrackingState()

        // Only the first matching bit, checked in the order 512, 1024, 2048, 4096, chooses the
        // mode. It overrides the Track mode set from bit 128.
        when {
            MenuFlags.has(flags, 512) -> {
                datafieldMode = DatafieldKeys.DatafieldMode.Goto
                gpsFixed = true
                modeTrackingSet = true
            }
            MenuFlags.has(flags, 1024) -> {
                modeTrackingSet = true
                datafieldMode = DatafieldKeys.DatafieldMode.P2PRouteNavigation
                // This mode raises a zoom below 16 to 16, but only when the base layer goes that
                // deep. A layer with maximum 14 keeps the current zoom.
                if (mapView.zoomLevel < 16) {
                    mapView.tiledMapLayer?.let { layer ->
                        if (layer.maxZoomLevel >= 16) {
                            setZoomLevel(16)
                        }
                    }
                }
                gpsFixed = true
            }
            MenuFlags.has(flags, 2048) -> {
                datafieldMode = DatafieldKeys.DatafieldMode.Navigation
                if (mapView.zoomLevel < 16) {
                    mapView.tiledMapLayer?.let { layer ->
                        if (layer.maxZoomLevel >= 16) {
                            setZoomLevel(16)
                        }
                    }
                }
                gpsFixed = true
                modeNavigationSet = true
            }
            MenuFlags.has(flags, 4096) -> {
                modeLocateMeSet = true
                datafieldMode = DatafieldKeys.DatafieldMode.LocateMe
                gpsFixed = true
            }
        }

        // In track or navigation modes, the service's last location is pushed through
        // updateLocationAndOverlays at once instead of waiting for the next fix.
        if (modeTrackingSet or modeNavigationSet) {
            try {
                getTrackingService()?.lastLocation()?.let {
                    updateLocationAndOverlays(it, null, false)
                }
            } catch (e: RemoteException) {
                ErrorLogger.logError(e)
            }
        }

        // Locate-me also counts as a reason to show the panel. With no mode active,
        // handleDatafieldRecord hides the panel.
        handleDatafieldRecord(flags, modeNavigationSet or modeTrackingSet or modeLocateMeSet, datafieldMode)

        toggleInfoButton(flags)

        // The nav fragment is shown or removed only when maskedFlagsChanged reports a change under
        // mask 3168 (route and track following), so repeated callbacks with the same bits do not add or remove it again.
        if (maskedFlagsChanged(flags, changedFlags, 3168)) {
            if (MenuFlags.has(flags, 3168)) {
                gestureHandler?.showNavFragment()
                gpsFixed = true
            } else {
                gestureHandler?.removeNavFragment()
            }
        }

        invalidateOptionsMenu()

        if (gpsFixed) {
            // Without an active mode, the sync button is hidden whatever the follow state is.
            if (followLocation) hideLocationSyncButton() else showLocationSyncButton()
            updateNorthUpButton()
            northUpButton.setNorthUpMode(!controlsEnabled)
        } else {
            hideLocationSyncButton()
        }

        if (getDefaultPreferences().getBoolean("cb_beep_on_fix", true)) {
            // With beep-on-fix enabled, the volume keys control the ring stream while no flag is
            // set and the notification stream otherwise.
            setVolumeControlStream(if (flags == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION)
        }
    }

    private fun createCenterRunnable(gp: GeoPoint3): Runnable {
        // Wraps showMapLocationMarker so a map_start_location extra can wait in pendingActions
        // until the map is ready.
        return Runnable {
            showMapLocationMarker(gp)
        }
    }

    /**
     * Check if the tracking-service is in "idle" mode, which is no tracking.
     */
    private fun isTrackingIdle(): Boolean {
        // A RemoteException counts as idle, so onPrepareOptionsMenu then hides item 15.
        return try {
            getTrackingService() == null || getTrackingService()?.getTrackingState() == 0
        } catch (e: RemoteException) {
            ErrorLogger.logError(e)
            true
        }
    }

    private fun refreshWaypoints(ids: LongArray, moveMap: Boolean) {
        // showRoutesOrTracks passes track ids here. They are marked to paint, and one box is built
        // around the points of all of them; when no points are found the map does not move. An
        // empty array returns at once.
        if (ids.isEmpty()) return

        overlayManager?.let { om ->
            CoroutineScope(Dispatchers.Main).launch {
                val bbox = withContext(Dispatchers.Default) {
                    om.setNext2Paint(ids)
                    val points = ids.flatMap { AppDatabase.getInstance(this@MapActivity).getTrackPoints(it).orEmpty() }
                    if (points.isEmpty()) null else BoundingBox.fromPoints(points)
                }

                if (ActivityUtil.isAlive(this@MapActivity)) {
                    if (moveMap) {
                        bbox?.let {
                            moveToBounds(it, -1)
                        }
                    }
                    mapView.invalidate()
                }
            }
        }
    }

    private fun updateZoomLabels(scale: Float, overZoom: Int) {
        // A scale above 1 shows, for example, 1.5x, and overzoom 2 shows +2. A scale of exactly 1
        // and an overzoom of 0 hide the labels.
        if (scale > 1.0f) {
            tvZoomScale.text = "${scale}x"
            tvZoomScale.visibility = View.VISIBLE
        } else {
            tvZoomScale.visibility = View.INVISIBLE
        }

        if (overZoom > 0) {
            tvOverZoom.text = "+$overZoom"
            SnackbarHelper.showAbove(this, tvOverZoom)
        } else {
            tvOverZoom.visibility = View.INVISIBLE
        }
    }

    private fun createSearchRunnable(searchResults: List<Parcelable>): Runnable {
        return Runnable {
            showSearchResults(searchResults)
        }
    }

    private fun handleLocateAction() {
        // Without an active mode this asks for a location. With one, it resumes following, which
        // recenters on lastLocation.
        if (!gpsFixed) {
            LocationHelper.requestLocation(this, getTrackingService())
        } else {
            setFollowLocation(true)
        }
    }

    private fun showLocationSyncButton() {
        locationSyncButton.show()
    }

    private fun isTrackingFeatureActive(): Boolean {
        // True only when trackingFeatureEnabled is set and the state has a bit of 384. A null
        // service reads as state 0.
        return trackingFeatureEnabled && MenuFlags.has(getTrackingService()?.getTrackingState() ?: 0, 384)
    }

    private fun runSelectZoomLevel(zoom: Int) {
        setZoomLevel(zoom)
    }

    private fun showMapLocationMarker(pt: GeoPoint3, title: String = getString(AppStrings.map_location), zoom: Int = 12) {
        // Sets the point on the label overlay 25, centers and zooms the map (12 unless given),
        // then opens the point sheet.
        val geoPoint = GeoPoint(pt)
        (overlayManager?.getOverlay(25) as LabelOverlay?)?.setPoint(geoPoint)
        mapView.apply {
            mapCenter = geoPoint
            zoomTo(zoom)
            invalidate()
        }
        gestureHandler?.showGeoPointSheet(geoPoint)
    }

    private fun runUpdateZoom(zoom: Int) {
        updateZoomControls(zoom)
    }

    private fun createWaypointsRunnable(wPoints: List<Waypoint?>): Runnable {
        return Runnable {
            showWaypoints(wPoints)
        }
    }

    private fun onOverlayOpacityClick(v: View) {
        // Flips between child 0 and child 1. Opening child 1 loads the overlay's current opacity
        // into the seekbar and adds the overlay status fragment.
        viewSwitcherOverlayOpacity.displayedChild = if (viewSwitcherOverlayOpacity.displayedChild == 0) 1 else 0
        if (viewSwitcherOverlayOpacity.displayedChild == 1) {
            mapView.tiledOverlay?.let { tiledOverlay ->
                val valueMapper = seekbarOverlayOpacity.valueMapper
                (valueMapper as WideSeekbar.PercentValueMapper).setPercentValue(tiledOverlay.opacity)
            }
            updateOverlayStateFragment(true, mapView.tiledOverlay)
            mapView.refresh()
        }
    }

    private fun onOverlayOpacityCloseClick(v: View) {
        // Goes back to child 0 and removes the status fragment.
        viewSwitcherOverlayOpacity.displayedChild = 0
        updateOverlayStateFragment(false, null)
        mapView.refresh()
    }

    private fun showNavigationRoute(route: NavigationRoute) {
        (overlayManager?.getOverlay(29) as NavigableRouteOverlay).route = route
        moveToBounds(route.bbox, -1)
    }

    private fun createWaypointIdsRunnable(wPointIDs: LongArray): Runnable {
        return Runnable {
            showWaypoints(wPointIDs)
        }
    }

    private fun onNorthUpClick(v: View) {
        // While the state has a bit of 7808, the button switches between rotating and north-up,
        // and north-up resets the rotation to 0. Otherwise it only resets the rotation and
        // highlights the button. A RemoteException is logged.
        try {
            val control = getTrackingService()
            if (control != null && MenuFlags.has(control.getTrackingState(), 7808)) {
                controlsEnabled = !controlsEnabled
                northUpButton.setNorthUpMode(!controlsEnabled)
                if (!controlsEnabled) {
                    mapView.setMapRotation(0f, true)
                    mapView.refresh()
                }
            } else {
                mapView.setMapRotation(0f, true)
                mapView.refresh()
                SnackbarHelper.highlight(this, northUpButton)
            }
        } catch (e: RemoteException) {
            ErrorLogger.logError(e)
        }
    }

    private fun onDrawerButtonClick(v: View) {
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    private fun removeFragmentsByTag(vararg tags: String?): Boolean {
        // Only the first tag that finds a fragment is removed. The return inside forEach leaves
        // the whole method because forEach is inline. Null tags find nothing.
        val fm = supportFragmentManager
        tags.forEach { tag ->
            fm.findFragmentByTag(tag)?.let {
                fm.beginTransaction()
                    .setCustomAnimations(AnimResources.enter, AnimResources.exit)
                    .remove(it)
                    .commit()
                return true
            }
        }
        return false
    }

    private fun onMenuButtonClick(v: View) {
        openOptionsMenu()
    }

    /*
     * Updates the overlay opacity seekbar. It is only shown if the layer is of type
     * BaseLayerAndOverlay, in which case the opacity of its overlay is adjustable.
     */
    private fun updateOverlayOpacityUi(tml: TiledMapLayer?) {
        // A null layer, or a layer of any other type, hides the opacity switcher.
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

    /**
     * Set in onCreate before the first async load uses it. onDestroy clears its callback.
     */
    internal lateinit var layerManager: LayerManager

    /**
     * Comes from the recovery_mode launch extra. When true, onMapReady skips restoring the last
     * overlay and the waypoints.
     */
    private var hasPendingLocation: Boolean = false


    /**
     * Keep the attribution container.
     */
    private lateinit var attributionContainer: LinearLayout

    /**
     * Container of the SeekBar to adjust the opacity of the (tiled) overlay.
     */
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher

    /**
     * Bottom Seekbar to set the opacity of the current overlay tile-layer.
     */
    private lateinit var seekbarOverlayOpacity: WideSeekbar



    /**
     * Time at which the overzoom hint was last shown.
     */
    private var lastOverzoomHintTime = 0L

    /*
     * This method is called as an interface method of MapView's ZoomListener.
     * It shows an overzoom hint if the overzoom step has grown and the last hint is
     * older than 15 seconds.
     */
    override fun onZoomChanged(newZoom: Int) {
        updateZoomControls(mapView.zoomLevel)
        val currentOz = mapView.overZoomStep

        updateZoomLabels(mapView.baseScale, currentOz)

        val nowMs = System.currentTimeMillis()
        // lastOverZoomStep moves only when a hint is shown. After a hint at step 1, step 2 ten
        // seconds later shows nothing; the same step 2 at twenty seconds shows the hint, since 2 >
        // 1 and more than 15 s have passed.
        if (isDrawing && currentOz > lastOverZoomStep) {
            if (nowMs - lastOverzoomHintTime > 15000L) {
                // The banner controller is registered with this activity before the snackbar
                // appears.
                registerMapListener()

                Snackbar.make(rootView, R.string.what_this_means_q, Snackbar.LENGTH_LONG)
                    .setAction(R.string.info) {
                        onOverzoomHintClick(it)
                    }
                    .show()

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
        // Clearing isDrawing stops onZoomChanged's hints for the rest of this instance. onCreate
        // sets it again from the dismissed state of overzoom_hint.
        isDrawing = false
    }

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
        // A layer picked while the map runs comes with the intent; onCreate reads it before this.
        if (intent.hasExtra("layerId")) {
            // getLayerId reads the id from preferences and the intent. The layer is set only once
            // the map is ready. There is no return here, so other extras in the same intent are
            // still handled.
            val id = getLayerId(getDefaultPreferences(), intent)
            runWhenMapReady { setMapLayer(layerManager.getLayer(this, id)) }
        }
        // check local intent-extra "as_action"
        val extras = intent.extras
        // as_action and map_start_location are checked before the ACTION_VIEW test, so they work
        // with any action. An unknown as_action value falls through to that test.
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
            val center: GeoPoint? = extras.getParcelable("map_start_location")
            if (center != null) {
                runWhenMapReady(createCenterRunnable(center))
            }
            // Returns true even when the location extra is missing, so the intent still counts as
            // handled.
            return true
        }

        if (intent.action != Intent.ACTION_VIEW) {
            return false
        }

        val what = extras?.getString("com.miberen.view.what")

        ErrorLogger.log("parseIntent: what $what")
        // Intents with no extras or no 'what' value are left unhandled.
        if (what == null || extras == null) {
            return false
        }

        // Cases that return true consume the intent even when their data is missing or empty. The
        // track, waypoint-id, route and route-edit cases with an empty array fall through to
        // return false.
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
                    if (!waypoints.isEmpty()) {
                        runWhenMapReady(createWaypointsRunnable(waypoints.filterIsInstance<Waypoint>()))
                    }
                }
                return true
            }

            "com.miberen.view.wpoints_ids" -> {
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
                // extras cannot be null here, since the check above returns when it is.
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
                // Both values must be present; -1 marks a missing extra.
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
                MapAppSpecificsProvider.reset()
                return true
            }

            "calc_route" -> {
                val geoPoints = extras.getParcelableArrayList<GeoPoint>("agPoints")
                // A route needs at least two points; fewer are ignored, but the intent still
                // counts as handled.
                if (geoPoints != null && geoPoints.size >= 2) {
                    runWhenMapReady { showRoute(geoPoints) }
                }
                return true
            }

            "bd_am" -> {
                runWhenMapReady { restoreTrimMode(intent) }
                return true
            }

            "measurement" -> {
                val infoId = extras.getLong("measure_info_id", -1L)
                if (infoId != -1L) {
                    runWhenMapReady { showVectorFeature(infoId) }
                }
                return true
            }

            "measure_wps" -> {
                if (intent.hasExtra("wps_ids")) {
                    val wsIds = intent.getLongArrayExtra("wps_ids")
                    wsIds?.let {
                        runWhenMapReady {
                            gestureHandler?.startWaypointEditorFor(
                                wsIds
                            )
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /** If the map view is not ready the runnable will be added to the pending actions. */
    private val pendingActions = ArrayList<Runnable>()

    private fun runWhenMapReady(runnable: Runnable) {
        // Before onMapReady, the runnable is queued and runs there in arrival order. Afterwards it
        // runs at once, on the caller's thread.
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
        TrackRouteOps.startLocate(this, getTrackingService())
    }

    private fun showViewOnUiThread(v: View) {
        // Posts only while the view is not visible, so repeated calls from updateNorthUpButton do
        // no work once it shows.
        if (v.visibility != View.VISIBLE) {
            runOnUiThread { showViewNow(v) }
        }
    }

    /*
     * Start Track recording...
     */
    private fun startTrackRecord() {
        TrackRouteOps.startRecord(this, getTrackingService())
    }

    /*
     * Shows the given view.
     */
    private fun showViewNow(v: View) {
        ViewUtils.showView(this, v)
    }

    override fun showTracksOnMap(ids: LongArray, centerMapOnTrack: Boolean) {
        showRoutesOrTracks(ids, centerMapOnTrack)
    }

    /**
     * If no tool is active and the legend is not yet added the new ScaleLegendFragment is added.
     *
     * @return true if no tool is active.
     */
    private fun showScaleLegend(): Boolean {
        // Adds ScaleLegendFragment under tag zscl only once. onMapTouchEvent removes it on the
        // next touch the gesture controller does not take. With no gesture controller, this
        // returns false.
        gestureHandler?.let {
            if (!it.isAnyToolActive) {
                val fragMan = supportFragmentManager
                val fl = fragMan.findFragmentByTag("zscl")
                if (fl == null) {
                    fragMan.beginTransaction()
                        .add(rootView.id, ScaleLegendFragment(), "zscl")
                        .commit()
                }
                return true
            }
        }
        return false
    }

    private fun showTrackSegment(trackId: Long, trackSegment: Int, centerMapOnTrack: Boolean) {
        // The whole track is shown without moving the map, then the map frames the segment at
        // index trackSegment. An index past the end gives null, and the map stays where it is.
        showTracksOnMap(longArrayOf(trackId), false)
        val segment = AppDatabase.getInstance(this).getSegmentPoints(trackId).getOrNull(trackSegment)
        if (centerMapOnTrack && !segment.isNullOrEmpty()) moveToBounds(BoundingBox.fromPoints(segment), -1)
    }

    private fun editRoutes(routeIds: LongArray) {
        applyRoutes(routeIds)
    }

    private fun startRouteEdit(routeIds: LongArray) {
        // Overlay 10 is cleared first, then a route session starts for the first id only. The
        // callers pass non-empty arrays.
        overlayManager?.removeOverlay(10)

        gestureHandler?.startRouteSessionForId(routeIds[0])
    }

    private fun showBoundingBox(extras: Bundle) {
        // With a zoom extra, the map centers on the box at that zoom. Without one, it frames the
        // box one level below the fitting level.
        val bbox = extras.getParcelable<BoundingBox>("bbox")
        if (bbox != null) {
            if (extras.containsKey("zoom")) {
                mapView.setMapCenter(bbox.toGeoPoint())
                mapView.zoomTo(extras.getInt("zoom"))
                mapView.refreshTiles()
            } else {
                moveToBounds(bbox, -1)
            }
        }
    }

    private fun showVectorFeature(id: Long) {
        // The feature is drawn on overlay 27 as an area or as a line depending on its route type,
        // and then framed. Errors are logged and shown as a toast.
        try {
            val feat: ShapeFeature? = ShapeStore.getInstance(this).getFeature(this, id)
            if (feat != null) {
                var fo: GroundOverlay? = overlayManager?.getOverlay(27) as GroundOverlay?
                if (fo != null) {
                    fo.setGeometry(listOf(feat.points), feat.type == model.Track.RouteType.AREA)
                }
                moveToBounds(feat.boundingBox, -1)
                mapView.refreshTiles()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_LONG).show()
        }
    }

    private fun showCachedLayer(id: Long) {
        // The cached layer is toggled as the overlay unless its id equals the base layer's
        // timestamp; if it already is the overlay, the toggle removes it. Its box and zoom range
        // are drawn on overlay 14 with a caption of name and range, and the map centers on it at
        // the minimum zoom.
        try {
            val cl: CachedLayerStore.CMI? = CachedLayerStore.getInstance(this).find(id)
            if (cl != null) {
                val layerId: Long = cl.layerId
                val tml = mapView.tiledMapLayer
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
                    mapView.zoomTo(cl.minZoom)
                    mapView.refreshTiles()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_LONG).show()
        }
    }

    override fun getDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /** Whether the screens opened from the map show ads, as the map does. */
    private val showAds: Boolean
        get() = bannerController?.isEnabled() == true

    /**
     * Open the app's route list.
     */
    override fun openRouteList(routeId: Long) {
        startActivity(Intent(this, RouteListActivity::class.java).apply {
            putExtra("show_ads", showAds)
        })
    }

    override fun showNotImplemented(tag: Long) {
        super.showNotImplemented(tag)
    }

    /**
     * Open the app's track list.
     */
    fun openTrackList() {
        startActivity(Intent(this, TrackListActivity::class.java).apply {
            putExtra("show_ads", showAds)
        })
    }

    /**
     * Open the TripMaster Activity
     */
    fun openTripMaster() {
        // The screen opens with the app's enter and exit animations.
        val intent = Intent(this, TripMasterActivity::class.java).apply {
            putExtra("show_ads", showAds)
        }
        startActivity(intent)
        overridePendingTransition(AnimResources.enter, AnimResources.exit)
    }

    open fun showSearchResults(title: String, location: Location?, results: List<*>) {
        // Only the title and the optional location travel in the intent.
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
            putExtra("show_ads", showAds)
        }
        startActivity(intent)
    }

    /**
     * Stops tracking and exits if the recording dialog check says so.
     */
    fun maybeCompleteStartup() {
        // This is the exit menu item's path. Tracking stops only when no recording dialog had to
        // be shown.
        if (maybeShowRecordingDialog()) {
            stopTrackingAndExit()
        }
    }

    /**
     * @return Current track session if any.
     */
    val trackSession: MapTouchController?
        get() = gestureHandler

    private val eventBus = DatafieldKeys()

    private var lowerZoomLevelLayerId = -1L

    /**
     * Time of the last d-pad pan, which panMap compares against 500 ms.
     */
    private var lastPanTime = 0L

    /**
     * MapSettingsLoader aliases WaypointDatabase. Its instance is fetched the first time settings
     * is read.
     */
    private val mapSettingsLazy: Lazy<MapSettingsLoader> = lazy { MapSettingsLoader.getInstance(this) }

    val settings: MapSettingsLoader get() = mapSettingsLazy.value

    /**
     * Set by closeDrawerAfter just before the left drawer closes.
     */
    internal var pendingAction: Runnable? = null

    /**
     * Pan the map. Pans further if the last pan is older than 500 ms.
     * @param direction The direction to pan.
     */
    private fun panMap(direction: Direction) {
        // The first press, or one after a pause, pans a quarter of the view with animation. Quick
        // repeats pan a sixteenth with no animation and redraw at once. A 1080 px wide view
        // therefore pans 270 px, then 67.5 px per repeat.
        val now = System.currentTimeMillis()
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
        if (!smooth) {
            mapView.invalidate()
        }

        lastPanTime = now
    }

    /*
     * Click handler of the zoom-in legend.
     */
    private fun onZoomInLegendClick(v: View) {
        handleZoomInLegendClick()
    }

    /** The zoom-scale label opens the scale legend unless a map tool is active. */
    private fun handleZoomInLegendClick() {
        showScaleLegend()
    }

    /*
     * Attribution clicked. Open the right-hand drawer if the attribution container is visible.
     */
    private fun onAttributionClick(v: View) {
        if (attributionContainer.visibility == View.VISIBLE) {
            drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }


    val zoomCtrls: SMZoomControls get() = zoomControls

    private var statusText: TextView? = null

    private var bottomPanel2: View? = null

    private var datafieldHidden = false

    private lateinit var zoomCtrlsContainer: View

    /**
     * Start state: the app start count, the first-start flag, whether ads show, and the
     * interception of layer selection. onMapReady centers the map only when it reports ready.
     */
    private val mapState = MapStartState()

    /**
     * Holds overlay 11 after updateMenuHandle; enableMenuHints switches it back on.
     */
    private var menuHintOverlay: DrawingContainer? = null

    /**
     * North-up button hidden by hideNorthUpButton()?
     */
    private var isNavUpdating = false

    /**
     * Base layer id from before a layer switch whose new layer does not cover the center. It is
     * saved and restored as bkey.prev.layer.id, and -1 means none.
     */
    private var lastLayerId = -1L

    override fun onHeadingChanged(heading: Float) {
        // Any non-zero heading leaves north-up mode on the button and reveals the button if it is
        // hidden. Heading 0 only updates the drawn heading.
        if (heading != 0F) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        if (heading != 0F) {
            if (northUpButton.visibility != View.VISIBLE) {
                runOnUiThread { SnackbarHelper.show(this, northUpButton) }
            }
        }

    }

    override fun onWarning(tcInfo: TiledMapLayer, message: String?) {
        // Only layers now on screen react: the base layer refreshes its tiles and the overlay
        // redraws. Warnings from any other layer are ignored.
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.refreshTiles()
        } else {
            val overlay = mapView.tiledOverlay
            if (overlay != null && overlay === tcInfo)
                mapView.redraw()
        }
    }

    protected open fun onErrorReport(errorReport: MessageLog) {
        // A report without issues shows nothing. The dialog has only a positive button.
        if (errorReport.hasIssues()) {
            FragmentNavigator.showDialog(this, MessageDialog().apply {
                arguments = Bundle().apply {
                    putString("title", errorReport.title)
                    putString("msg", errorReport.getReport())
                    putBoolean("bt.neg.visible", false)
                }
            })
        }
    }

    /**
     * Shows the pending layer info, if any.
     */
    protected open fun showPendingLayerInfo() {
        // With both name and title set, the user is asked first; action 2316 brings the snapshot
        // back through onPositiveButtonClicked. Otherwise it is applied at once. In both cases it
        // is cleared so it is not shown twice.
        pendingLayerInfo?.let { info ->
            if (info.layerName != null && info.layerTitle != null) {
                val dlg = MessageDialog()
                val args = Bundle()
                args.putString("title", info.layerName)
                args.putString("msg", info.layerTitle)
                args.putInt("action", 2316)
                val returnData = Intent()
                returnData.putExtra("layer_info", info)
                args.putParcelable("returnData", returnData)
                dlg.arguments = args
                FragmentNavigator.showDialog(this, dlg)
            } else {
                applyMapState(info)
            }
            pendingLayerInfo = null
        }
    }

    protected fun setCurrentLayerId(layerId: Long) {
        currentLayerId = layerId
    }

    open fun setMapLayer(tiledMapLayer: TiledMapLayer, followTrack: Boolean) {
        // The previous id is kept for the coverage dialog's prevLayerId before currentLayerId is
        // replaced.
        val lastMapLayerId = currentLayerId
        currentLayerId = tiledMapLayer.id

        mapView.setTiledMapLayer(tiledMapLayer)

        val mapZoom = mapView.zoomLevel
        // Clamps the zoom into the new layer's range. At 19 with a maximum of 17, the map zooms to
        // 17; at 2 with a minimum of 5, it zooms to 5.
        if (mapZoom > tiledMapLayer.maxZoomLevel) {
            // if zoomed in > max layer zoom
            mapView.zoomTo(tiledMapLayer.maxZoomLevel)
        } else if (mapZoom < tiledMapLayer.minZoomLevel) {
            // if zoomed out < min layer zoom
            mapView.zoomTo(tiledMapLayer.minZoomLevel)
        }

        mapView.postInvalidate()

        updateAttribution(tiledMapLayer)
        updateZoomControls(mapView.zoomLevel)

        // Open dialogs are closed on every base layer change.
        FragmentNavigator.closeDialogs(this)

        // mapZoom is the zoom from before clamping. When the layer does not cover the center at
        // that zoom, a coverage dialog offers a switch back to prevLayerId, and lastLayerId
        // remembers it for saved state.
        if (followTrack && tiledMapLayer is TileOobLayer) {
            val mapCenter = mapView.getMapCenter()
            if (!tiledMapLayer.covers(mapCenter.latitude, mapCenter.longitude, mapZoom)) {
                lastLayerId = lastMapLayerId
                val tcDlg = LayerCoverageDialog()
                val args = Bundle()
                args.putParcelable("bbox", tiledMapLayer.tileBounds)
                args.putInt("minz", tiledMapLayer.minZoomLevel)
                args.putInt("maxz", tiledMapLayer.maxZoomLevel)
                args.putLong("prevLayerId", lastMapLayerId)
                args.putBoolean("showSwitchBt", true)
                tcDlg.setArguments(args)
                FragmentNavigator.addFragment(
                    this.supportFragmentManager,
                    tcDlg, true
                )
            }
        }

        // check for new credits
        tiledMapLayer.getAttribution(this)?.also {
            // Credits are shown once per layer id, while CreditsNotice reports them as pending.
            val cid = tiledMapLayer.id.toString()
            if (CreditsNotice.isPending(this, cid)) {
                CreditsNotice.show(this, tiledMapLayer.getLabel(this), it, cid)
            }
        }
    }

    override fun onMapTouchEvent(e: MotionEvent): Boolean {
        // The gesture controller gets the event first. If it does not take it, an open scale
        // legend is removed and the touch goes on to the map. Otherwise a first or additional
        // finger down may stop following. Returning false lets the map handle the gesture.
        if (gestureHandler?.handleTouchEvent(e) == true) {
            return true
        } else if (ZoomScaleFragment.isShown()) {
            removeFragmentsByTag("zscl")
            return false
        }

        when (e.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                hideOverlayIfAllowed()
            }
        }
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        gestureHandler?.handleScreenTap(e.x, e.y)
    }

    override fun onNameEntered(requestCode: Int, name: String, selItems: LongArray?, extras: Bundle?) {
        // Nothing happens without routeInfoId. Codes 2311 and 2312 differ only in saveRoute's
        // flag. Other codes rename the route object without saving it.
        if (extras == null || !extras.containsKey("routeInfoId")) return

        getRoute(extras.getLong("routeInfoId"), name).also { track ->
            track.info.name = name
            if (extras.containsKey("desc")) track.info.description = extras.getString("desc")
            if (extras.containsKey("parentFolderId")) {
                track.info.parentId = extras.getLong("parentFolderId", -1L)
            }
            when (requestCode) {
                2311 -> {
                    saveRoute(track, true)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                }
                2312 -> {
                    saveRoute(track, false)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                }
            }
        }
    }

    protected open fun updateMapView(requestCode: Int, resultCode: Int) {
        try {
            // Refresh errors are logged, not thrown.
            mapView.refreshTiles()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun onDialogButton(requestCode: Int) {

    }

    override fun getActiveTiledOverlayId(mapId: Int): Long {
        // -1 when no overlay is shown.
        return mapView.tiledOverlay?.id ?: -1L
    }

    fun unregisterMapListener() = bannerController?.unregister(this)

    fun registerMapListener() = bannerController?.register(this)

    fun setLastHeading(lastHeading: Float) {
        lastBearing = lastHeading
    }

    override fun onFlingGesture(x: Float, y: Float): Boolean {
        // The fling is reported as handled even when there is no gesture controller.
        gestureHandler?.onFling(x, y)
        return true
    }

    /**
     * Restore datafield panel (if hidden).
     */
    fun restoreDatafieldPanel() {
        // Undoes hideDatafieldPanel only, because datafieldHidden is set there alone.
        if (datafieldHidden) {
            if (null == datafieldContainer || datafieldContainer?.visibility != View.VISIBLE) {
                setDatafieldsShown(true)
                datafieldContainer?.refresh()
                datafieldHidden = false
            }
        }
    }

    /**
     * Restore north-up button (if hidden).
     */
    fun restoreNorthUpButton() {
        // Undoes hideNorthUpButton only, because isNavUpdating is set there alone.
        if (isNavUpdating) {
            if (northUpButton.visibility != View.VISIBLE) {
                SnackbarHelper.show(this, northUpButton)
                isNavUpdating = false
            }
        }
    }

    fun enableMenuHints() {
        menuHintOverlay?.setEnabled(true)
    }

    fun updateMenuHandle() {
        // Keeps overlay 11 as the hint overlay and disables it until enableMenuHints.
        if (overlayManager?.hasOverlay(11) == true) {
            menuHintOverlay = overlayManager?.getOverlay(11)
            menuHintOverlay?.setEnabled(false)
        }
    }

    override fun onSearchResults(searchResults: List<Waypoint>) {
        showSearchResults(searchResults)
    }

    fun closeDrawerAfter(action: Runnable?) {
        // The action is stored before the drawer closes.
        pendingAction = action
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun attachToolbar() {
        SnackbarHelper.show(this, toolbar)
    }

    protected open fun hideOverlayIfAllowed() {
        // Touches stop following only when the saved state enabled auto-hide.
        if (autoHideEnabled && followLocation) {
            setFollowLocation(false)
        }
    }

    /**
     * Centers the map on the current location.
     */
    protected open fun centerOnCurrentLocation(moveInside: Boolean = false) {
        val loc = LocationProvider.getLastKnownLocation(this)
        val layer = mapView.tiledMapLayer

        if (loc != null) {
            // A location outside the layer's coverage box falls back to applyTrackLocation; a
            // location inside it centers the map only when moveInside is set (the toolbar item); at
            // start the stored position stays.
            if (layer is TileOobLayer) {
                if (!layer.tileBounds.contains(
                        loc.latitude,
                        loc.longitude
                    )) {
                    applyTrackLocation(layer)
                } else if (moveInside) {
                    mapView.setMapCenter(loc)
                    mapView.postInvalidate()
                }
            } else {
                // A layer without tile bounds centers on the location at zoom 12.
                mapView.setMapCenter(loc)
                mapView.zoomTo(12)
                mapView.postInvalidate()
            }
        } else if (layer is TileOobLayer) {
            applyTrackLocation(layer)
        } else if (layer != null) {
            // without a location, zoom to fit the screen but not beyond level 2
            val display = windowManager.defaultDisplay
            val screenSize = Point()
            display.getSize(screenSize)
            val smallSize = screenSize.x.coerceAtMost(screenSize.y)
            val tileSize = layer.tileSize.toDouble()
            val zoom = min(2, floor(smallSize / tileSize).toInt())
            mapView.zoomTo(zoom)
            mapView.postInvalidate()
        }

        // Runs in every branch, including when nothing moved.
        updateZoomControls(mapView.zoomLevel)
    }

    /**
     * Hide north-up button.
     */
    fun hideNorthUpButton() {
        // Sets isNavUpdating so restoreNorthUpButton knows to bring the button back.
        if (northUpButton.visibility == View.VISIBLE) {
            SnackbarHelper.hide(this, northUpButton)
            isNavUpdating = true
        }
    }

    /**
     * Show datafield panel.
     */
    protected open fun setDatafieldVisible(value: Boolean) {
        // Inflates only when showing, so hiding before any mode never inflates the stub.
        if (value && null == datafieldContainer) inflateDatafieldContainer()
        setDatafieldsShown(value)
    }

    fun hideDatafieldPanel() {
        if (datafieldContainer?.visibility == View.VISIBLE) {
            setDatafieldsShown(false)
            datafieldHidden = true
        }
    }

    override fun removeProgressFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("frg_pgr")
        if (fragment != null) {
            // commitAllowingStateLoss lets this run after onSaveInstanceState, for example when a
            // search coroutine finishes while the activity is stopped.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    fun showZoomControls() {
        SnackbarHelper.show(this, zoomCtrlsContainer)
    }

    fun hideToolbar(): Boolean {
        return SnackbarHelper.hide(this, toolbar)
    }

    fun hideZoomControls(): Boolean {
        return SnackbarHelper.hide(this, zoomCtrlsContainer)
    }

    protected open fun createMenuItem(menu: Menu): MenuItem {
        // Item 300 is the layers item; onOptionsItemSelected starts map action mode for it.
        val icon = menu.add(
            Menu.NONE, 300,
            0, R.string.lyr
        ).setIcon(R.drawable.ic_layers_m0)
        return icon
    }

    fun moveToBounds(bbox: BoundingBox, maxZoom: Int = -1) {
        // The second argument reaches getCenterZoom as its padding. -1 frames one level below the
        // fitting level; 0 frames at the fitting level.
        val zc = centerZoomForBbox(bbox, maxZoom)
        mapView.setMapCenter(zc.center)
        mapView.zoomTo(zc.zoom)
        mapView.redraw()
    }

    /**
     * Zoom the map to the given bounding box keeping a minimum and maximum zoom level.
     */
    fun fitBoundsWithZoom(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        mapView.setMapCenter(bbox.getCenter())

        // Example: a fitting level of 5 within range 8..14 gives 8. setZoomLevel then ignores any
        // level above the base layer's maximum.
        var zoom = mapView.getZoomLevelFor(bbox)
        zoom = min(maxZoom, max(minZoom, zoom))

        setZoomLevel(zoom)
        mapView.postInvalidate()
    }

    /**
     * Invoked on every zoom level change.
     *
     * @param zoom zoom level
     */
    fun onZoomLevelChanged(zoom: Int) {
        // Posting runs the update on the UI thread even when the zoom changed elsewhere.
        zoomCtrls.post { updateZoomControls(zoom) }
    }

    override fun removeOverlay(index: Int) {
        try {
            // Overlays are reapplied for the current state, the tiled overlay and its status panel
            // are dropped, and the gesture controller resets unless the state has bits of 2112. A
            // null service skips only the reset.
            overlayManager?.updateOverlaysForFlags(getTrackingService()?.getTrackingState() ?: 0)

            if (mapView.tiledOverlay != null) {
                toggleTiledOverlay(null)

                mapView.redraw()
                removeFragmentsByTag("frg_toverlay_state")
            }

            val service = getTrackingService()
            if (null != service && !MenuFlags.isSet(service.getTrackingState(), 2112)) {
                gestureHandler?.reset()
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
    }

    override fun resetOverlay(index: Int) {
        openManageLayers()
    }

    fun canUseCurrentLayer(): Boolean {
        // Checks run in order: layer storage, storage permission, map file, idle tracking, then
        // the network for non-local layers. The first failure shows its dialog and returns false.
        // A RemoteException skips the tracking check.
        val currLayer = mapView.tiledMapLayer
        if (null != currLayer) {
            if (!currLayer.isAvailable) {
                val dlg = MessageDialog()
                val args = Bundle()
                args.putString("msg", getString(R.string.no_storage_access_for_map_file))
                args.putString("bt.pos.txt", getString(android.R.string.ok))
                args.putBoolean("bt.neg.visible", false)
                dlg.arguments = args

                FragmentNavigator.showDialog(this, dlg)
                return false
            }
        }

        if (!MapAppUtils.isStorageAvailable(application)) {
            MapAppUtils.requestStorage(this)
            return false
        }

        val pndFile = MapAppUtils.getMapFile(this)
        if (!pndFile.exists()) {
            val dlg = MessageDialog()
            val args = Bundle()
            args.putString(
                "msg", getString(
                    R.string.map_pnd_not_found,
                    pndFile.absolutePath
                )
            )
            args.putBoolean("bt.pos.visible", false)
            args.putString("title", getString(R.string.warning))
            dlg.arguments = args
            FragmentNavigator.showDialog(this, dlg)
            return false
        }

        try {
            val trackingState = getTrackingService()?.getTrackingState() ?: 0
            if (trackingState != 0) {
                val dlg = MessageDialog()
                val b = Bundle()
                b.putString(
                    "msg",
                    StringBuilder(TrackingActions.getStateText(this, trackingState)).append("\n\n").append(
                        getString(R.string.stop_tracking_warning)
                    ).toString()
                )
                b.putBoolean("bt.pos.visible", false)
                b.putString("bt.neg.txt", getString(android.R.string.ok))
                dlg.arguments = b
                FragmentNavigator.showDialog(this, dlg)
                return false
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }

        if (currLayer !is LocalTiledMapLayer) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                val dlg = MessageDialog()
                val args = Bundle()
                args.putString("msg", getString(R.string.no_connection_warning))
                args.putString("bt.neg.txt", getString(android.R.string.cancel))
                args.putBoolean("bt.pos.visible", false)
                dlg.arguments = args
                FragmentNavigator.showDialog(this, dlg)
                return false
            } else if (!NetworkUtils.isUnmeteredConnection(
                    this)) {
                // A connection that is not unmetered gets one of two warnings: a metered
                // connection gets the Wi-Fi-only warning, anything else the no-Wi-Fi warning. Both
                // carry action 2315.
                if (NetworkUtils.isMeteredConnection(this)) {
                    val dlg = MessageDialog()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.wifi_scan_only_warning))
                    args.putString("bt.pos.txt", getString(R.string.close))
                    args.putInt("action", 2315)
                    dlg.arguments = args
                    FragmentNavigator.showDialog(this, dlg)
                    return false
                } else {
                    val dlg = MessageDialog()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.no_wifi_warning))
                    args.putString("bt.pos.txt", getString(R.string.close))
                    args.putInt("action", 2315)
                    dlg.arguments = args
                    FragmentNavigator.showDialog(this, dlg)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Displays the datafields.
     */
    protected open fun showDatafieldForMode(mode: DatafieldKeys.DatafieldMode) {
        // The panel is inflated even without a service, but it is attached only when one is bound.
        inflateDatafieldContainer()
        if (getTrackingService() != null) {
            datafieldContainer?.attach(this, getTrackingService()!!, mode)
        }
    }

    override fun getOverlayManager(index: Int): OverlayManager? {
        return overlayManager
    }

    override fun onItemsSelected(requestCode: Int, selected: Array<out SelectionDialog.Item>, returnData: Intent?) {
    }

    protected open fun setOverlayLayer(overlay: TiledMapLayer?) {
        // Null removes the overlay and, through updateOverlayOpacityUi, hides the opacity
        // switcher.
        mapView.setTiledOverlay(overlay)
        // check for new credits
        overlay?.also {
            it.getAttribution(this)?.also { attribution ->
                val cid = it.id.toString()
                if (CreditsNotice.isPending(this, cid)) {
                    CreditsNotice.show(this, it.getLabel(this), attribution, cid)
                }
            }
        }

        updateOverlayOpacityUi(overlay)
    }

    /**
     * Result of getCenterZoom and of the background work in showSearchResults and showWaypoints.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    fun onActivityResult3(requestCode: Int, resultCode: Int, intent: Intent?) {
        /**
         * onActivityResult calls this before its result check, so a cancel lands here as well. A
         * cancel opens the print file in a viewer chooser; any other result shares it with the map
         * center formatted as the preferences say.
         */
        when (requestCode) {
            323 -> {
                val uri = FileUris.getUriForFile(this, getPrintFile())
                if (resultCode == RESULT_CANCELED) {
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    sendIntent.type = "image/png"
                    sendIntent.data = uri
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.open_with)))
                } else {
                    val formatter = CoordFormatFactory.formatterFromPrefs(this, getDefaultPreferences())
                    val mapCenter = mapView.getMapCenter()
                    val sb = StringBuilder(getString(R.string.center)).append(", ").append(formatter.formatLatLon(mapCenter.latitude, mapCenter.longitude))

                    ExportFileUtils.shareFileWithText(this, uri, getString(R.string.shared_from_), sb.toString(), null, "image/png")
                }
            }
        }
    }

    private var viewSwitcher: ViewSwitcher? = null
    private var imageButton: ImageButton? = null

    private var distanceText: TextView? = null

    /**
     * Tells onDestroy whether the legend's store listeners need removing.
     */
    internal var legendAttached = false

    // Helper to resolve ad stuff.
    private var bannerController: AdController? = null


    /**
     * The NetworkStateCallback instance built by createEventListener.
     */
    private val eventListener = createEventListener()

    protected fun updateZoomControls(zoom: Int) {
        // Without a base layer the controls keep their previous state.
        if (mapView.tiledMapLayer != null) {
            zoomControls.apply {
                setZoomLevel(zoom)
                setIsZoomInEnabled(this@MapActivity.mapView.canZoomIn())
                setIsZoomOutEnabled(
                    this@MapActivity.mapView.canZoomOut()
                )
            }
        }
    }

    fun setZoomLevel(zoom: Int) {
        this.mapView.tiledMapLayer?.also {
            // Out-of-range levels and a missing layer are ignored, not clamped. Asking for 20 on a
            // layer with maximum 18 does nothing.
            if (zoom >= 0 && zoom <= it.maxZoomLevel) {
                this.mapView.zoomTo(zoom)
            }
        }
    }

    open fun applyRoutes(routeIDs: LongArray?) {
        // The waiting navigation route is taken and cleared even when routeIDs is empty, so it is
        // used at most once.
        val loadedData = NavigationState.mapSettings
        if (routeIDs != null && routeIDs.isNotEmpty()) {
            loadRoutes(routeIDs, loadedData)
        }

        NavigationState.mapSettings = null
    }

    fun loadRoutes(routeIDs: LongArray, loadedData: RouteTracker?) {
        // Returns at once without an overlay manager. Routes are drawn and boxed off the main
        // thread, and the map then frames them all. One route opens its sheet unless the state has
        // bits of 3168; several routes close any open sheet.
        val oMgr = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bounds = withContext(Dispatchers.Default) {
                loadRouteBounds(loadedData, oMgr, routeIDs)
            }
            if (ActivityUtil.isActivityUsable(this@MapActivity)) {
                bounds?.apply {
                    moveToBounds(this, -1)
                }

                if (routeIDs.size == 1) {
                    val tss = getTrackingService()
                    if (tss != null && !BitFlags.isSet(tss.getTrackingState(), 3168)) {
                        gestureHandler?.showRouteSheet(routeIDs.first())
                    }
                } else {
                    gestureHandler?.dismissBottomSheet()
                }
            }
        }
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // The range overlay follows the new projection, and the overlay status panel is removed.
        if (overlayManager?.hasOverlay(11) == true) {
            val rangeOverlay = overlayManager?.getOverlay(11) as RangeOverlay?
            rangeOverlay?.onProjectionChanged()
        }

        updateOverlayStateFragment(false, null)
        registerMapListener()
        Snackbar.make(mapContainer, AppStrings.projectionChangedMessage, Snackbar.LENGTH_SHORT).show()
    }

    override fun onItemsSelected(reqCode: Int, selected: IntArray) {
        when (reqCode) {
            4 -> {
                // Each selected id is sent as a service command, in order.
                datafieldContainer?.datafieldController?.let {
                    for (id in selected) {
                        it.sendServiceCommand(id)
                    }
                }
            }
        }
    }

    protected open fun initBanner() {
        // Any failure is logged, and the map runs without a banner.
        try {
            val bannerCont = findViewById<ViewStub>(ViewIds.bannerStub)
            bannerController =
                MapAppSpecificsProvider.getInstance(this).getAdController(this)
            if (bannerController?.isEnabled() == true) {
                mapState.showAds = true
                bannerController?.loadBanner(
                    this,
                    bannerCont!!,
                    object : AdController.BannerListener {
                        override fun isDismissed(): Boolean {
                            return false
                        }

                        override fun onBannerLoaded(banner: View) {
                            // The height used is at least bannerMinHeight: a 40 px banner with a
                            // 50 px minimum counts as 50. updateScalebar then moves the scalebar
                            // above it.
                            setLastHeading(Math.max(
                                resources.getDimension(MapAppDimenIds.bannerMinHeight),
                                banner.height.toFloat()
                            ))
                            updateScalebar()
                        }

                        override fun onUpgradeRequested() {
                            MapAppUtils.promptLicense(this@MapActivity)
                        }
                    })
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onDataReceived(reqCode: Int, values: Array<String>, extra: Bundle) {
        when (reqCode) {
            34542 -> {
                // values[0] and values[1] go to the measurement editor. Fewer than two values are
                // ignored.
                if (intent != null && values.size > 1) {
                    gestureHandler?.waypointEditor?.saveMeasurement(values[0], values[1])
                }
            }
        }
    }

    override fun onDialogItem(item: Int) {}

    override fun onOptionSelected(reqCode: Int, selected: OptionsDialog.Option, data: Intent?) {
        when (reqCode) {
            2310 -> {
                // Returns without a panel or controller. Otherwise used_field names the slot and
                // the chosen value replaces that slot's field type.
                val dfCont = datafieldContainer ?: return
                val dfCtrl = dfCont.datafieldController ?: return
                data?.takeIf { (it.hasExtra("used_field")) }?.also {
                    val slotId = it.getIntExtra("used_field", -1)
                    val dfoption = (selected as OptionsDialog.ValueOption).value()
                    dfCtrl.replaceFieldType(slotId, dfoption)
                }
            }
            2317 -> {
                val query = (selected as? OptionsDialog.TextOption)?.text()
                query?.also { searchTerm ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // The progress fragment is shown before the search and removed whether or
                        // not results came back.
                        showProgressFragment(getString(AppStrings.searchProgressMessage))

                        // Searches around searchLoc from the dialog data, and otherwise around the
                        // last known location.
                        val extraLoc =
                            data?.getParcelableExtra<Location>("searchLoc")
                                ?: LocationProvider.getLastKnownLocation(this@MapActivity)
                        val searchResults = withContext(Dispatchers.IO) {
                            searchTextLocationMulti(
                                searchTerm,
                                this@MapActivity,
                                extraLoc
                            )
                        }
                        removeProgressFragment()

                        if (!searchResults.isNullOrEmpty()) {
                            showSearchResults(searchResults)
                        } else {
                            Toast.makeText(
                                this@MapActivity,
                                getString(AppStrings.searchNoResultsMessage, searchTerm),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }
            }
        }

        // Pass it on to the gesture handler, if available.
        gestureHandler?.onIconPicked(reqCode, selected, data)

    }

    fun updateNorthUpButton() {
        // Shown through the UI thread, since tracking callbacks may arrive off it.
        showViewOnUiThread(northUpButton)
    }

    override fun onProgress(itemType: ExportListener.ExportItemType, progress: Int, vararg selectedIDs: Long) {
        gestureHandler?.onProgress(itemType, progress, *selectedIDs)
    }

    fun onMotionEvent(event: MotionEvent) {
    }

    override fun onItemsLoaded(items: java.util.ArrayList<*>) {
        showWaypoints(items.filterIsInstance<Waypoint>())
    }

    fun stopTrackingAndExit() {
        // Tracking is stopped and the service unbound and stopped before the activity finishes. A
        // RemoteException on stop is logged, and the exit goes on.
        try {
            getTrackingService()?.stopTracking()
        } catch (e: RemoteException) {
            ErrorLogger.logException(e)
        }
        unbindTrackingService()
        stopService(
            Intent(this, TrackingService::class.java)
        )
        finish()
    }

    override fun showProgressFragment(msg: String?) {
        // Any earlier progress fragment is replaced, so at most one frg_pgr exists. A null message
        // uses the library's default text.
        supportFragmentManager.let { fm ->
            val tag = "frg_pgr"
            fm.findFragmentByTag(tag)?.also {
                fm.beginTransaction().remove(it).commitAllowingStateLoss()
            }

            val fragment: Fragment = ProgressFragment()
            fragment.arguments = Bundle().apply {
                putString("msg", msg ?: getString(LibStrings.progressDefaultMessage))
                putBoolean("lck_or", true)
            }

            fm.beginTransaction()
                .add(ViewIds.progressContainer, fragment, tag)
                .commitAllowingStateLoss()
        }
    }

    override fun hasOverlay(layerInfo: LayerInfos.LayerInfo, overlayId: Int): Boolean {
        // Returns false when mapState intercepts the selection. Otherwise it returns true at once
        // while the layer loads on IO. The overlay is toggled only when loading had no errors, and
        // the report is shown in both cases.
        if (mapState.interceptLayerSelection(this, layerInfo) == true) {
            return false
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val errorHandler = ErrorHandler()
                val item = withContext(Dispatchers.IO) {
                    layerManager.loadLayer(this@MapActivity, layerInfo.id, errorHandler)
                }
                if (item != null) {
                    if (!errorHandler.hasErrors()) {
                        toggleTiledOverlay(item)
                    }
                }
                onErrorReport(errorHandler)
            }
            return true
        }
    }

    /**
     * Applies the given base scale to the map view.
     *
     * @param baseScale the mapView's base scale
     */
    fun applyBaseScale(baseScale: Float) {
        // The zoom labels follow, so a scale of 2 shows 2.0x.
        mapView.setBaseScale(baseScale)

        updateZoomLabels(baseScale, mapView.overZoomStep)
    }

    fun showSearchResults(searchResults: List<*>) {
        // Empty lists return early. Earlier result sheets close first. loadSearchCenter fills
        // place through the Ref on the background thread, and a null center leaves the map where
        // it is.
        if (searchResults.isEmpty()) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {

            //init loading
            onStartNotify()
            val place = Ref.ObjectRef<PlaceResult>()
            val zoomNcenter: CenterZoom? = withContext(Dispatchers.Default) {
                loadSearchCenter(searchResults, this@MapActivity, place)
            }
            if (!ActivityUtil.isActivityUsable(this@MapActivity)) {
                return@launch
            }

            zoomNcenter?.let { zac ->
                with(mapView) {
                    setMapCenter(zac.center)
                    zoomTo(zac.zoom)
                    invalidate()
                }

                place.element?.also {
                    (overlayManager?.getOverlay(28) as RulerOverlay?)?.showPlace(it)
                    gestureHandler?.showSearchResultSheet(it)
                }
            }
        }

    }

    /**
     * Handle the results from other activities.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data intent
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 323 is handled before the result check, so cancels reach onActivityResult3.
        if (requestCode == 323) return onActivityResult3(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) return

        // 2315 matches the action set on the network warnings in canUseCurrentLayer.
        if (requestCode == 2315) {
            resetTiledOverlay()
            return
        }

        // The id goes to the waypoint editor's loadTrack; a missing extra arrives as -1.
        if (requestCode == 45764) {
            data?.let { gestureHandler?.waypointEditor?.loadTrack(it.getLongExtra("measure_info_id", -1L)) }
            return
        }

        ResultHandler.handleActivityResult(this, requestCode, resultCode, data)
    }

    protected open fun setDatafieldsShown(shown: Boolean) {
        // Large layouts keep the scalebar where it is; other layouts move it above the panel.
        val oobState = resources.getBoolean(LibBools.largeLayout)

        if (shown) {
            datafieldContainer?.show()
        } else {
            datafieldContainer?.hide()
        }

        if (!oobState) {
            updateScalebar()
        }
    }

	private lateinit var connViewSwitcher: ViewSwitcher

	private lateinit var btToggleOverlayOpacity: ImageButton

	private lateinit var btCloseOverlayOpacity: ImageButton

	private lateinit var vibrator: Vibrator

	private lateinit var bottomPanel: View

	private lateinit var progressBar: AProgressbar

	private lateinit var distanceTV: TextView

	internal lateinit var navigationDrawerFragment: NavigationDrawerFragment

	private var toolbarAtBottom = false

	lateinit var rootLayout: RelativeLayout

	private var destroyed = false

	private var bannerDisplayed = false

	private lateinit var overlayView: View

	private var overzoomHintShown = false

	private var defaultsLoaded = false

	/**
	 * Read from pref_list_map_orientation in onCreate; track_up gives true.
	 */
	private var trackUp = true

	private val tmpRect = Rect()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val prefs = getDefaultPreferences()

		// The start count is read before anything else; scheduleDelayedCenter reads it again for
		// the rating prompt.
		mapState.setAppStartCount(getDefaultPreferences().getInt("app_sc", 0))

		toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
		// atTop takes the toolbar preference before the layout is chosen.
		atTop = toolbarAtBottom

		setContentView(getContentLayout(toolbarAtBottom))

		rootLayout = findViewById<View>(ViewIds.mapRoot) as RelativeLayout

		// Stays false until onMapReady, so everything queued below waits for the map.
		mapReady = false

		val cacheRootDir = MapAppUtils.getCacheRootDir(this)

		val launchIntent = intent
		if (launchIntent != null) {
			// The flag is removed once read as a first start, so a recreate from this intent does
			// not count as a first start again.
			if (launchIntent.hasExtra("frst.strt")) {
				val firstStart = launchIntent.getBooleanExtra("frst.strt", false)
				mapState.setFirstStart(firstStart)
				if (mapState.isFirstStart()) {
					launchIntent.removeExtra("frst.strt")
				}
			}

			hasPendingLocation = launchIntent.getBooleanExtra("recovery_mode", false)
		}

		val errorReport = ErrorHandler()

		// Read before layerManager exists and passed to restoreLayer later.
		val layerId = getLayerId(prefs, intent)

		layerManager = LayerManager.getInstance(this)

		// Stored center and zoom; missing keys give 0, 0 and zoom 1.
		val latE6 = prefs.getInt("map.lat", 0)
		val lonE6 = prefs.getInt("map.lon", 0)
		val zoom = prefs.getInt("map.zoom", 1)

		mapView = findViewById<View>(ViewIds.mapView) as ScreenTileMapView2

		val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val activeNetworkInfo = connMgr.activeNetworkInfo
		// The initial offline state comes from the active network; the registered callback updates
		// it later.
		val connected = activeNetworkInfo != null && activeNetworkInfo.isConnected
		mapView.setOffline(!connected)

		// The overlay manager needs the map view; the gesture controller is created after it.
		overlayManager = OverlayManager(this, mapView, overlayRegistry)

		gestureHandler = MapTouchController(this)

		zoomControls = findViewById<View>(ViewIds.zoomControls) as SMZoomControls

		if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
			zoomControls.setType(SMZoomControls.ButtonType.Large)
		}

		overlayView = findViewById(ViewIds.overlayView)

		zoomControls.setOnZoomClickListener(object : SMZoomControls.OnZoomClickListener {
			// Both taps and long taps on the zoom level go to isAutoCenterActive.
			override fun onZoomLevelClick() {
				isAutoCenterActive()
			}

			override fun onZoomIn() {
				mapView.zoomIn(null)
			}

			override fun onZoomOut() {
				mapView.zoomOut(null)
			}

			override fun onZoomLevelLongClick(): Boolean {
				return isAutoCenterActive()
			}
		})

		tvZoomScale = findViewById<View>(ViewIds.tvZoomScale) as TextView
		tvZoomScale.setOnClickListener(View.OnClickListener { onZoomInLegendClick(it) })

		tvOverZoom = findViewById<View>(ViewIds.tvOverZoom) as TextView
		tvOverZoom.setOnClickListener(View.OnClickListener { onOverzoomTvHintClick(it) })

		locationSyncButton = findViewById<View>(ViewIds.locationSyncButton) as FadeButton
		locationSyncButton.setOnClickListener(View.OnClickListener {
			handleLocateAction()
		})

		attributionContainer = findViewById<View>(ViewIds.attributionContainer) as LinearLayout
		attributionContainer.setOnClickListener(View.OnClickListener { onAttributionClick(it) })

		connViewSwitcher = findViewById<View>(ViewIds.viewSwitcher) as ViewSwitcher
		viewSwitcherOverlayOpacity = connViewSwitcher
		btToggleOverlayOpacity = findViewById<View>(ViewIds.btToggleOverlayOpacity) as ImageButton
		btCloseOverlayOpacity = findViewById<View>(ViewIds.btCloseOverlayOpacity) as ImageButton
		seekbarOverlayOpacity = findViewById<View>(ViewIds.seekbarOverlayOpacity) as WideSeekbar

		btToggleOverlayOpacity.setOnClickListener(View.OnClickListener { v -> onOverlayOpacityClick(v) })
		btCloseOverlayOpacity.setOnClickListener(View.OnClickListener { onOverlayOpacityCloseClick(it) })

		val seekbarValueMapper: WideSeekbar.ValueMapper<Float> = WideSeekbar.FloatValueMapper()
		seekbarOverlayOpacity.setValueMapper(seekbarValueMapper)
		seekbarValueMapper.setOnValueChangeListener(object : WideSeekbar.OnValueChangeListener<Float> {
			override fun onValueChanged(value: Float, fromUser: Boolean) {
				val tiledOverlay = mapView.tiledOverlay
				if (tiledOverlay != null) {
					// opacity is kept between 10 and 100 percent
					val newOpacity = Math.min(100f, Math.max(10f, value))
					// Example: 5 becomes 10, and 150 becomes 100. An unchanged value does nothing.
					// Saving runs on the Default dispatcher after the redraw.
					if (tiledOverlay.opacity != newOpacity) {
						tiledOverlay.opacity = newOpacity
						ErrorLogger.i("newOpacity: $newOpacity")
						mapView.refresh()

						CoroutineScope(Dispatchers.Default).launch {
							applyLayerOpacity(tiledOverlay, newOpacity)
						}
					}
				}
			}
		})

		mapView.setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false))
		mapView.setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", true))
		mapView.setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
		mapView.setFlag(16, prefs.getBoolean("cb_overzoom", true))
		mapView.setFlag(32, prefs.getBoolean("cb_dovl_on_zoom", true))
		mapView.setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true))

		// read map orientation related settings and apply them
		trackUp = prefs.getString("pref_list_map_orientation", "track_up") == "track_up"

		val defUnits = getString(AppStrings.def_val_units)
		val units = prefs.getString("cb_units_list", defUnits) ?: defUnits
		// A non-numeric unit preference is logged, and the previous unit system stays.
		try {
			UnitFormatter.setUnitSystem(units.toInt())
		} catch (e: NumberFormatException) {
			ErrorLogger.logException(e)
		}
		try {
			val defCompassUnits = getString(AppStrings.def_val_compass_units)
			val compassUnits = prefs.getString("cb_units_compass_list", defCompassUnits) ?: defCompassUnits
			UnitFormatter.setCompassUnit(compassUnits.toInt())
		} catch (e: NumberFormatException) {
			ErrorLogger.logException(e)
		}

		// onDestroy unregisters this listener again.
		prefs.registerOnSharedPreferenceChangeListener(this)

		vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

		// Start the tracking service
		try {
			// Started here so the service runs on its own; onResume binds to it.
			startService(Intent(this, TrackingService::class.java))
		} catch (ex: Exception) {
			ErrorLogger.logException(ex)
		}

		registerNetworkCallback(connMgr)

		// Layer changes in the manager rebuild the menu and refresh the map; onDestroy clears this
		// callback.
		layerManager.setCallback { refreshUi() }

		toolbar = findViewById<View>(ViewIds.toolbar) as Toolbar
		setSupportActionBar(toolbar)
		val supportActionBar = supportActionBar
		supportActionBar?.setTitle("")

		northUpButton = findViewById<View>(ViewIds.northUpButton) as NorthUpButton
		northUpButton.setOnClickListener(View.OnClickListener { onNorthUpClick(it) })

		// setup the sliding drawers...
		val fm = supportFragmentManager
		navigationDrawerFragment = fm.findFragmentById(ViewIds.navigationDrawer) as NavigationDrawerFragment
		mapLegendFragment = fm.findFragmentById(ViewIds.mapLegend) as MapLegendFragment
		drawerLayout = findViewById<View>(ViewIds.drawerLayout) as DrawerLayout
		drawerLayout.setScrimColor(ContextCompat.getColor(this, StringIds.drawer_scrim))

		// toggle for opening the navigation drawer from the toolbar
		val t = ActionBarDrawerToggle(this, drawerLayout,
				toolbar,
				CommonStrings.open_drawer,
				AppStrings.close_drawer)
		val drawerListener = object : DrawerLayout.DrawerListener {
			override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
				t.onDrawerSlide(drawerView, slideOffset)
			}

			override fun onDrawerOpened(drawerView: View) {
				t.onDrawerOpened(drawerView)
			}

			override fun onDrawerClosed(drawerView: View) {
				t.onDrawerClosed(drawerView)
			}

			override fun onDrawerStateChanged(newState: Int) {
				t.onDrawerStateChanged(newState)
			}
		}
		drawerLayout.setDrawerListener(DrawerStateListener(t, this))
		t.syncState()

		btInfo = findViewById(ViewIds.btInfo)
		btInfo.setOnClickListener { onDrawerButtonClick(it) }
		bottomPanel = findViewById(ViewIds.bottomPanel)

		progressBar = findViewById<View>(ViewIds.progressBar) as AProgressbar
		distanceTV = findViewById<View>(ViewIds.tvDistance) as TextView

		// Once the hint is dismissed, isDrawing is set false below and onZoomChanged shows no
		// overzoom hints.
		overzoomHintShown = MessageDialog.isHintDismissed(this, "overzoom_hint")

		// the right drawer is not restored in open state
		if (savedInstanceState != null) {
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawer(Gravity.RIGHT)
			}
		}

		// This report is passed to restoreLayer afterwards; the load's own report is shown when it
		// ends.
		onErrorReport(errorReport)

		// The map is not ready yet, so handleLaunchIntent only queues its work.
		handleLaunchIntent(intent)
		isDrawing = !overzoomHintShown

		// restoreLayer runs on IO. With a layer, the stored zoom is clamped to its range (20 with
		// range 0..18 gives 18) and the map is initialized at the stored center. With no layer,
		// the map is not initialized and only the errors are reported.
		CoroutineScope(Dispatchers.Main).launch {
			val result = withContext(Dispatchers.IO) {
				restoreLayer(savedInstanceState, prefs, this@MapActivity, errorReport, layerId)
			}
			val layer = result.first
			if (layer != null) {
				updateAttribution(layer)

				val zoom1 = Math.max(layer.minZoomLevel, Math.min(layer.maxZoomLevel, zoom))
				mapView.initialize(
						this@MapActivity,
						cacheRootDir,
						layer,
						this@MapActivity,
						GeoPoint.fromE6(latE6),
						GeoPoint.fromE6(lonE6),
						zoom1
				)
				mapPositionInitialized = true
			}
			onErrorReport(result.second)
		}

		// rootView and mapContainer are set only here, at the end of onCreate, so code earlier in
		// onCreate must not touch them.
		setupMapContainer(rootLayout)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		var fromOverflow = true
		try {
			val mgr = getTrackingService()
			val trackingState: Int = mgr?.getTrackingState() ?: 0

			// With an active mode and bits of 384 set, pause/resume is always visible and no
			// second copy is added. Otherwise the tracking item shows a state icon, and
			// pause/resume goes to the overflow.
			if (gpsFixed && MenuFlags.hasFlags(trackingState, 384)) {
				menu.add(Menu.NONE, 35, Menu.NONE, AppStrings.pause_resume)
					.setIcon(DrawableIds.ic_pause_resume)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
				fromOverflow = false
			} else {
				menu.add(Menu.NONE, 2, Menu.NONE, AppStrings.tracking_options)
					.setIcon(MenuIcons.getTrackingIcon(trackingState))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
			}
			buildTrackingSubMenu(menu, trackingState)
		} catch (e: RemoteException) {
			ErrorLogger.logException(e)
		}

		// Item 1 (Menu.FIRST) centers on the current location.
		menu.add(Menu.NONE, 1, Menu.NONE, AppStrings.zoom_to_last_position)
			.setIcon(DrawableIds.ic_last_position)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

		if (fromOverflow) {
			menu.add(Menu.NONE, 35, Menu.NONE,
				AppStrings.pause_resume)
				.setIcon(DrawableIds.ic_pause_resume).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		}

		createMenuItem(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

		menu.add(Menu.NONE, 11, Menu.NONE, AppStrings.draw_overlays).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 39, Menu.NONE, AppStrings.add_overlay).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 15, Menu.NONE, AppStrings.detailed_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		menu.add(Menu.NONE, 33, Menu.NONE, AppStrings.legend).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

		var smi = menu.addSubMenu(Menu.NONE, 17, Menu.NONE, AppStrings.feature_switches)
		if (smi != null) {
			smi.add(Menu.NONE, 18, Menu.NONE, CommonStrings.sparkline)
			smi.add(Menu.NONE, 19, Menu.NONE, AppStrings.offline_route_on_startup)
			smi.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		menu.add(Menu.NONE, 38, Menu.NONE, AppStrings.settings)

		smi = menu.addSubMenu(Menu.NONE, 320, Menu.NONE, AppStrings.user_location)
		smi.add(Menu.NONE, 321, Menu.NONE, AppStrings.user_location)
		smi.add(Menu.NONE, 323, Menu.NONE, AppStrings.share_location)
		smi.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

		// Flavors can add their own items; they are placed before the exit item.
		val sp = MapAppSpecificsProvider.getInstance(this)
		val provider = sp.getOptionsMenuExtensions(this)
		provider?.forEach {
			menu.add(it.groupId, it.itemId, it.order, it.title).setIcon(it.icon)
		}

		menu.add(Menu.NONE, 37, Menu.NONE, AppStrings.exit)
		return true
	}

	override fun onDestroy() {
		// Set first so that showTutorial, posted with a delay, does nothing after this point.
		destroyed = true

		layerManager.setCallback(null)
		overlayManager?.releaseListeners()

		// The legend stops listening to the scale converter, the track database and the route
		// store.
		if (legendAttached) {
			val fragment = mapLegendFragment
			if (fragment != null) {
				mapSettings.unregisterListener(fragment)
				database.removeListener(fragment)
				getTrackStore().removeListener(fragment)

				legendAttached = false
			}
		}

		// The map is destroyed before the network callback and the preference listener go, so
		// neither reaches a live map afterwards.
		mapView.destroy()

		unregisterNetworkListener()

		getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this)

		// Caches are released only when finishing, not on a configuration change.
		if (isFinishing) {
			MapAppSpecificsProvider.getInstance(this).specifics(application).releaseCache()

			MapAppUtils.clearCacheInBackground(this)
		}

		bannerController?.destroy(this)

		super.onDestroy()
	}

    // set once the exit hint toast was shown
    private var exitHintShown = false

    private var infoPanel: View? = null
    private var controlsPanel: View? = null

    private var fadeButton: FadeButton? = null

    private val extrasMap = HashMap<String, Any>()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                val handler = gestureHandler
                // Starts map action mode unless it is already active; the key counts as handled
                // either way.
                if (handler != null && !handler.isMapActionActive) {
                    gestureHandler?.startMapActionMode()
                }
                return true
            }

            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                // close the tutorial fragment, if open
                supportFragmentManager.findFragmentByTag(
                    "frg_tut"
                )?.let {
                    supportFragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.translate_slide_in_right,
                        R.anim.translate_slide_out_left
                    ).remove(it).commit()
                    // done here
                    return true
                }

                // close the left drawer, if open
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                    return true
                }

                // also, close the right drawer, if open
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                // remove the right embedded fragment, if we have any
                val fragment = supportFragmentManager.findFragmentByTag("emb.frag.right")
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.translate_slide_in_left,
                            R.anim.translate_slide_out_right).remove(fragment).commit()
                    return true
                }

                if (removeFragmentsByTag("emb.frag.left",
                        "emb.frag",
                        "emb.frag.right",
                        "dialog",
                        "layerToggle")
                ) {
                    return true
                }

                if (gestureHandler?.handleBackPress() == true) {
                    return true
                }

                // Back closes, in order: the tutorial, the left drawer, the right drawer, the
                // embedded fragments, and the gesture controller's state. Then, when no recording
                // dialog was needed, the first press shows a hint and the second exits. onResume
                // resets the hint. With the dialog shown, the key is not consumed.
                if (maybeShowRecordingDialog()) {
                    if (!exitHintShown) {
                        Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show()
                        exitHintShown = true
                    } else {
                        stopTrackingAndExit()
                    }
                    return true
                }
                return false
            }
        }

        // handleKeyEvent runs before super, so d-pad and zoom keys do not reach the default
        // handling.
        return handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent's work is queued or run at once, depending on mapReady.
        handleLaunchIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu.FIRST is 1, so FIRST, FIRST+1, FIRST+10 and FIRST+14 match items 1, 2, 11 and 15
        // added in onCreateOptionsMenu.
        when (item.itemId) {
            Menu.FIRST -> {
                centerOnCurrentLocation(true)
                return true
            }

            Menu.FIRST + 1 -> {
                refreshTrackingState()
                return true
            }

            Menu.FIRST + 2 -> {
                openOptions()
                return true
            }

            Menu.FIRST + 4 -> {
                openHelp()
                return true
            }

            Menu.FIRST + 5 -> {
                val lon = mapView.getMapCenter()
                val uri = Uri.parse("geo:${lon.latitude},${lon.longitude}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                return true
            }

            Menu.FIRST + 10 -> {
                // Without a license, a notice appears instead of the session.
                if (!MapAppUtils.isLicensed(application)) {
                    MapAppUtils.showPiapNoticeDefault(this)
                    return true
                }
                gestureHandler?.startTrackSession()
                return true
            }

            Menu.FIRST + 11 -> {
                openTripMaster()
                return true
            }

            Menu.FIRST + 14 -> {
                datafieldContainer?.show()
                return true
            }

            Menu.FIRST + 15 -> {
                try {
                    // Renders the current view into an ARGB bitmap of the view's size and writes
                    // render.png to the cache dir. The bitmap is recycled after compressing.
                    val bm = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
                    mapView.renderTo(bm)
                    val f = File(cacheDir, "render.png")
                    FileOutputStream(f).use { out ->
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out)
                        bm.recycle()
                    }
                    Toast.makeText(this, "Rendered map to ${f.absolutePath}", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                return true
            }

            310 -> {
                val logFile = Logger.logFile()
                if (logFile == null || !logFile.exists()) {
                    Toast.makeText(this, "No log file yet.", Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        val current = Calendar.getInstance()
                        // Calendar.MONTH counts from 0, so +1 gives the usual month number; day
                        // and month are not zero-padded.
                        val txtLogFile = ShareFiles.createFile(this, "atlsend-${current[Calendar.YEAR]}-${current[Calendar.MONTH] + 1}-${current[Calendar.DATE]}.log")
                        FileUtils.copyFile(logFile, txtLogFile)
                        ShareFiles.send(this, txtLogFile, "", logFile.name, "", "text/plain")
                        // The log is cleared only after the copy was sent.
                        Logger.clear()
                    } catch (e: IOException) {
                        Logger.logException(e)
                        Toast.makeText(this, ExceptionMessages.getMessage(e), Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }

            311 -> {
                ReleaseInfoDumper.dump(this)
                return true
            }

            18 -> {
                // Item 18 drops the overlay only when every check in canUseCurrentLayer passes.
                if (canUseCurrentLayer())
                    resetTiledOverlay()
                return true
            }

            19 -> {
                val intent = Intent(this, CachedMapsListFragmentActivity::class.java)
                startActivity(intent)
                return true
            }

            20 -> {
                val l = mapView.tiledMapLayer
                // Only layers with tile bounds get the coverage dialog; any other layer consumes
                // the item without doing anything.
                if (l !is TileOobLayer) {
                    return true
                }
                val fragment = LayerCoverageDialog()
                val args = Bundle()
                args.putString("msg", getString(R.string.tile_bounds_message) + "?")
                args.putParcelable("bbox", l.tileBounds)
                args.putInt("minz", l.minZoomLevel)
                args.putInt("maxz", l.maxZoomLevel)
                fragment.arguments = args
                FragmentNavigator.show(this, fragment)
                return true
            }

            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", MapAppUtils.getCacheRootDir(this).absolutePath)
                startActivityForResult(intent, 21)
                return true
            }

            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
                return true
            }

            23 -> {
                showTutorial(0)
                return true
            }

            300 -> {
                gestureHandler?.startMapActionMode()
                return true
            }

            26 -> {
                overlayManager?.getOverlay(102)
                mapView.recycle()
                return true
            }

            27 -> {
                overlayManager?.getOverlay(103)
                return true
            }

            28 -> {
                overlayManager?.getOverlay(12)
                return true
            }

            31 -> {
                val srcLayer = mapView.tiledMapLayer
                if (srcLayer is TileOobLayer) {
                    applyTrackLocation(srcLayer)
                    mapView.moveOverlayToTop(FrameOverlay(this, srcLayer.tileBounds))
                    mapView.recycle()
                }
                return true
            }

            32 -> {
                try {
                    val storageRoot = getExternalFilesDir(null) ?: return true
                    val file = CitiesDatabase.getInstance(this).exportCitiesGpx(this, storageRoot)
                    Toast.makeText(this, file.absolutePath, Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Logger.logException(e)
                }
                return true
            }

            33 -> {
                // The legend item toggles the right drawer.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
                return true
            }

            34 -> {
                return true
            }

            35 -> {
                // While recording or navigating, the waypoint goes straight to the last known
                // position. Otherwise the user places it.
                if (isFollowingTrack()) {
                    addWaypointAtCurrentLocation()
                } else {
                    gestureHandler?.startAddWaypointMode()
                }
                return true
            }

            37 -> {
                // The exit item stops tracking only when no recording dialog was needed.
                maybeCompleteStartup()
                return true
            }

            38 -> {
                FragmentNavigator.show(this, OptionsDialogFragment())
                return true
            }

            39 -> {
                gestureHandler?.startTrackSession()
                return true
            }

            42 -> {
                try {
                    val binder = getTrackingService()
                    if (binder != null) {
                        binder.updateLocation(14.42, 11780.0, 23.0, 23.0)
                    }
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
                return true
            }

            43 -> {
                val layerSettingsFragment = LayerSettingsFragment()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                args.putLong("tc_id", mapView.tiledMapLayer?.timestamp ?: -1L)
                layerSettingsFragment.arguments = args
                FragmentNavigator.show(this, layerSettingsFragment)
                return true
            }

            44 -> {
                val fragmentManager = supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag("frag_44")
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().add(rootView.id, MapOptionsFragment(), "frag_44")
                            .commit()
                }
                return true
            }

            45 -> {
                mapView.setDisplayMode(3)
                mapView.recycle()
                return true
            }

            46 -> {
                val context = this
                CoroutineScope(Dispatchers.Main).launch {
                    val f = withContext(Dispatchers.IO) {
                        getPrintFile()
                    }
                    val sharedFileName = if (f.name.isNotBlank()) {
                        val name = f.name.trim()
                        name
                    } else context.getString(R.string.share_default_name)
                    ShareFiles.share(context, f, null, sharedFileName)
                }
                return true
            }

            321 -> {
                PrintLauncher.printMap(this)
                return true
            }

            323 -> {
                PrintLauncher.printFile(this, getPrintFile())
                return true
            }

            324 -> {
                val cgo = overlayManager?.getOverlay(12) as CoordinateGridOverlay?
                cgo?.setType(CoordinateGridOverlay.CoordinateType.LATLON)
                mapView.recycle()
                return true
            }

            325 -> {
                val cgo = overlayManager?.getOverlay(12) as CoordinateGridOverlay?
                cgo?.setType(CoordinateGridOverlay.CoordinateType.UTM)
                mapView.recycle()
                return true
            }

            326 -> {
                val bbox = mapView.getVisibleBoundingBox()
                Logger.i("bbox: $bbox")
                return true
            }

            160914 -> {
                // Navigation starts only for a single route shown in mode 1, when
                // RouteMetrics.distance to its first point is at most 1000. Otherwise the item
                // falls through to super.
                if (overlayManager?.hasOverlay(10) == true) {
                    val location = LocationProvider.getLastKnownLocation(this)
                    if (location != null) {
                        val rl = overlayManager?.getOverlay(10) as P2PRouteOverlay
                        if (rl.mode == 1) {
                            val ids = rl.routeIds
                            if (ids.size == 1) {
                                val routeId = ids.first()
                                val first = getTrackStore().getFirstRoutePoint(routeId)
                                if (first != null && RouteMetrics.distance(GeoPoint.fromLocation(location), first) <= 1000.0) {
                                    getTrackingService()?.navigateTo(routeId)
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private var initialized = false
    private var started = false
    private var infoTextView: TextView? = null
    private var fullscreen = false

    override fun onPause() {
        super.onPause()
        Logger.i("TileMapActivity: onPause()")
        // Other screens may set these values while the map is paused; onResume applies them.
        LayerPrefs.setSelectedLayer(-1)
        LayerPrefs.setNext2Paint(null)
        LayerPrefs.setSecond2Paint(null)
        unbindTrackingService()
        // Cleared right after unbinding, so the next onResume binds again.
        isServiceBound = false
        stopTrackingIdleCheck()
        datafieldContainer?.detach()
        bannerController?.onPause()

        // Shared stores are released only when the activity is finishing.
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

        // Overlays come back first; the gesture controller restores its own state last.
        overlayManager?.restoreOverlays(this, savedInstanceState)

        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            lastLayerId = savedInstanceState.getLong("bkey.prev.layer.id")
        }

        // Follow and north-up state are restored only when the saved flag says auto-hide was on,
        // matching what onSaveInstanceState wrote.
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

        // Binds once per resume; onPause clears the flag.
        if (!isServiceBound) {
            val trackingSrv = Intent(this, TrackingService::class.java)

            bindTrackingService()
            isServiceBound = true
        }

        // Applies what other screens left in LayerPrefs while the map was paused.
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

        // The waypoint is drawn, overlay 24 is removed, and the value is reset to -1 so it is used
        // once.
        if (LayerPrefs.getRoute2Paint() != -1L) {
            overlayManager?.also {
                val route = WaypointDatabase.getInstance(this).getWaypoint(LayerPrefs.getRoute2Paint())
                if (route != null) {
                    (it.getOverlay(2) as WaypointOverlay).addWaypoint(route)
                    if (it.hasOverlay(24)) {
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
                LayerPrefs.getMarkersToConfirm1().forEach { marker ->
                    waypointOverlay.addWaypoint(marker!!)
                }
            }
            // The second list removes its markers from the waypoint overlay by id.
            if (LayerPrefs.getMarkersToConfirm2().isNotEmpty()) {
                val waypointOverlay = it.getOverlay(2) as WaypointOverlay
                LayerPrefs.getMarkersToConfirm2().forEach { marker ->
                    waypointOverlay.removeIds(listOf(marker.id))
                }
            }
        }
        // Re-arms the double back-press exit.
        exitHintShown = false
        if (mapReady) {
            onZoomLevelChanged(mapView.zoomLevel)
        }
        bannerController?.onResume()

        /**
         * Check if there's a message on the map-app properties and show it.
         */
        val mapAppSpecifics = MapAppSpecificsProvider.getInstance(this)
        // A startup message is shown once and then cleared. A pending layer snapshot waits for a
        // resume without one.
        if (mapAppSpecifics.startupMessage != null) {
            val msgDlg = MessageDialog()
            msgDlg.arguments = Bundle().apply {
                putString("msg", mapAppSpecifics.startupMessage)
                putBoolean("bt.neg.visible", false)
            }
            FragmentNavigator.showDialog(this, msgDlg)
            mapAppSpecifics.startupMessage = null
        } else if (pendingLayerInfo != null) {
            showPendingLayerInfo()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        overlayManager?.saveOverlays(outState)

        val tOvl = mapView.tiledOverlay
        if (tOvl != null) {
            outState.putLong("bkey.overlay.id", tOvl.id)
        }
        // -1 means no earlier layer and is not saved.
        if (lastLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", lastLayerId)
        }
        if (autoHideEnabled) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", followLocation)
            outState.putBoolean("bkey.map_northup", !controlsEnabled)
        }

        gestureHandler?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        preferences ?: return
        key ?: return

        // A recreate rebuilds the screen, so the redraw at the end is skipped for map_tb_bottom.
        var reDrawIfOverlayExists = true
        when (key) {
            "map_tb_bottom" -> {
                atTop = preferences.getBoolean(key, false)
                recreate()
                reDrawIfOverlayExists = false
            }
            "cb_zoom_animation" -> {
                mapView.setShowZoomAnimation(
                    preferences.getBoolean("cb_zoom_animation", true)
                )
            }
            "cb_dovl_on_zoom" -> {
                mapView.setFlag(
                    32,
                    preferences.getBoolean(key, true)
                )
            }
            "cb_units_compass_list", "cb_units_list" -> {
                overlayManager?.also {
                    if (it.hasOverlay(24))
                        (it.getOverlay(24) as MarkerOverlay?)?.refreshUnits()
                }
            }
            "pref_list_map_orientation" -> {
                // Only track_up allows rotation; any other value means north-up.
                controlsEnabled = preferences.getString(
                    "pref_list_map_orientation",
                    "track_up"
                ) == "track_up"
            }
            "map.scale" -> {
                // The base scale applies only once the map view is ready.
                if (mapView.isReady()) {
                    applyBaseScale(preferences.getFloat("map.scale", 1f))
                }
            }
            "cb_tap_zoom" -> {
                mapView.setTapZoomEnabled(
                    preferences.getBoolean("cb_tap_zoom", false)
                )
            }
            "cb_scale" -> {
                // The scalebar overlay is created when the setting is on and removed when it is
                // off.
                if (preferences.getBoolean("cb_scale", false)) {
                    updateScalebarLayer()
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
                zoomControls.setType(
                    if (value == "large")
                        SMZoomControls.ButtonType.Large else SMZoomControls.ButtonType.Normal
                )
            }
            "cb_overzoom" -> mapView.setFlag(
                16,
                preferences.getBoolean(key, true)
            )
            "cb_keep_display_active" -> {
                mapView.keepScreenOn =
                    preferences.getBoolean("cb_keep_display_active", false)
            }
            "cb_map_pinch_rotate" -> {
                mapView.setFlag(
                    8,
                    preferences.getBoolean("cb_map_pinch_rotate", true)
                )
            }

        }
        // Every key is forwarded to the gesture controller, including those not listed above.
        gestureHandler?.onPrefChanged(preferences, key)
        if (reDrawIfOverlayExists) {
            mapView.redraw()
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return gestureHandler?.onSingleTapConfirmed(e) ?: false
    }

    fun navigateRoute(navRoute: RouteTracker) {
        // The route is drawn and framed before the service starts navigating it.
        showNavigationRoute(navRoute)
        getTrackingService()?.startNavigation(navRoute)
    }

    open fun createRouteFromTrack(trackId: Long) {
        getTrackingService()?.let {
            // A result with an item id loads that stored route; otherwise the returned navigation
            // route is shown. Failed results do nothing.
            TrackingActions.createRoute(this, it, trackId) { rslt ->
                if (rslt.isSuccess) {
                    val wpId: Long? = rslt.itemId
                    val errorPair = rslt.navRoute
                    if (wpId != null)
                        loadRoutes(longArrayOf(wpId), null)
                    else if (errorPair != null)
                        showNavigationRoute(errorPair)
                }
            }
        }
    }

    fun showTutorial(lastHashCode: Int) {
        // Skipped once the activity is finishing or destroyed. commitAllowingStateLoss is used
        // because onMapReady posts this 1.5 s later.
        if (!isFinishing && !destroyed) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(ResIds.Anim.enter, ResIds.Anim.exit)
                .add(ViewIds.tutorialContainer, TutorialFragment(), "frg_tut")
                .commitAllowingStateLoss()
        }
    }

    override fun onPositiveButtonClicked(requestCode: Int, data: Intent?) {
        super<BaseMapActivity>.onPositiveButtonClicked(requestCode, data)
        when (requestCode) {
            // 2315 is the action on canUseCurrentLayer's warnings; 2316 matches the action and the
            // layer_info extra that showPendingLayerInfo puts into its dialog.
            2314 -> initUi()
            2315 -> leaveMaxZoom()
            2316 -> {
                val layerInfo = data?.getParcelableExtra<LayerSnapshot>("layer_info")
                if (layerInfo != null) {
                    applyMapState(layerInfo)
                }
            }
            34543 -> {
                val wpIdArg = data?.getLongExtra("wpId", -1)
                if (wpIdArg != null && wpIdArg != -1L) {
                    // The waypoint lookup runs on IO, and the gesture controller refreshes
                    // afterwards on the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            WaypointLookupCoroutine(this@MapActivity, wpIdArg)
                        }
                        gestureHandler?.refresh()
                    }
                }
            }
            623476 -> {
                val tileMapLayer = mapView.tiledOverlay ?: return
                if (tileMapLayer is TileOobLayer) {
                    moveToBounds(tileMapLayer.tileBounds)
                }
            }
            623477 -> {
                val tileMapLayer = mapView.tiledOverlay ?: return
                // Below the overlay's minimum zoom, the map goes to that minimum. At or above it,
                // the map goes to the overlay's maximum.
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

    fun onItemsSelected(trackIds: LongArray) {
        showTracksOnMap(trackIds, true)
    }

    protected open fun getContentLayout(toolbarAtBottom: Boolean): Int {
        // toolbarAtBottom holds the "map_tb_bottom" preference. When it is true, the
        // bottom-toolbar layout is used.
        return if (toolbarAtBottom) LayoutIds.activityMapToolbarBottom else LayoutIds.activityMap
    }

    override fun onNegativeButtonClicked(requestCode: Int, data: Intent?) {
        super<BaseMapActivity>.onNegativeButtonClicked(requestCode, data)
        when (requestCode) {
            // Declining either overlay prompt drops the overlay and its status panel.
            623476, 623477 -> {
                setOverlayLayer(null)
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
        // Latitude and longitude travel together as one two-element array.
        wpActIntent.putExtra("coords.latlon", doubleArrayOf(lat, lon))
        startActivity(wpActIntent)
    }

    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, position: Int): Boolean {
        // An intercepted selection is not applied. Otherwise the layer becomes the base map, and
        // only a found layer is stored and closes the drawer.
        if (mapState.interceptLayerSelection(this, layerInfo)) {
            return false
        }

        val tlp = layerManager.getLayer(this, layerInfo.id)
        val hasSnapshots = setMapLayer(tlp)
        onMapLayerSet(hasSnapshots, tlp)
        return hasSnapshots
    }

    /**
     * @param bbox The bounding-box to calculate the zoom level and center for.
     * @param padding Zoom levels added to the level that fits the bbox.
     */
    protected fun getCenterZoom(bbox: BoundingBox, padding: Int): CenterZoom {
        // Example: fitting level 10 with padding -1 gives 9. It is then clamped between the
        // highest of uniqueTileZoomLevel and the layer minimum, and the layer maximum, or 16
        // without a layer. With minimum 5 and maximum 18, 9 stays 9.
        var tmpZoom = mapView.getZoomLevelFor(bbox) + padding
        val tlayer = mapView.tiledMapLayer
        tmpZoom = Math.min(
            tlayer?.maxZoomLevel ?: 16,
            Math.max(mapView.uniqueTileZoomLevel, Math.max(tlayer?.minZoomLevel ?: 0, tmpZoom))
        )
        return CenterZoom(bbox.getCenter(), tmpZoom)
    }

    fun leaveMaxZoom() {
        // At the layer's maximum, the map zooms out one level; the gesture controller's views
        // update in both cases.
        if (mapView.tiledMapLayer?.let { mapView.zoomLevel == it.maxZoomLevel } == true) {
            mapView.zoomOut()
            mapView.refreshTiles()
        }
        gestureHandler?.updateViews()
    }

    /**
     * The constructor from Parcel reads the fields in the same order writeToParcel writes them:
     * long, byte, two strings, box. Changing one side breaks the other.
     */
    @Suppress("CanBeParameter")
    class LayerSnapshot(
        val layerId: Long,
        val enabled: Boolean,
        val layerName: String?,
        val layerTitle: String?,
        val layerSource: BoundingBox?
    ) : Parcelable {
        companion object {
            const val VERSION = 8
            @JvmField
            val CREATOR = object : Parcelable.Creator<LayerSnapshot> {
                override fun createFromParcel(parcel: Parcel): LayerSnapshot {
                    return LayerSnapshot(parcel)
                }

                override fun newArray(size: Int): Array<LayerSnapshot?> {
                    return arrayOfNulls(size)
                }

            }

            /**
             * The title is built from the layer name with layer_list_item_desc2, so
             * showPendingLayerInfo shows a dialog for snapshots made here.
             */
            fun fromLayerInfo(ctx: Context, layerInfo: LayerManager.LayerInfo): LayerSnapshot {
                return LayerSnapshot(
                    layerInfo.layerId,
                    layerInfo.enabled,
                    layerInfo.layerName,
                    ctx.getString(
                        R.string.layer_list_item_desc2,
                        layerInfo.layerName
                    ),
                    layerInfo.layerSource
                )
            }
        }

        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte() > 0,
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            dest.writeByte((if (enabled) 1 else 0).toByte())
            dest.writeString(layerName)
            dest.writeString(layerTitle)
            dest.writeParcelable(layerSource, flags)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    private val rectF = RectF()

    override fun onMapReady(view: MapView) {
        // The last overlay id from map.tiledoverlays.ids is loaded on the main thread. Errors
        // appear as a toast and leave the map without an overlay. Waypoints load on IO.
        if (!hasPendingLocation) {
            // silently load the most recently used overlay, if available
            val prefs = getDefaultPreferences()
            val olArr = PreferenceUtils.getLongList(prefs, "map.tiledoverlays.ids")
            if (olArr.isNotEmpty()) {
                val id = olArr.last()
                val msgLog = MessageLog()
                val overlay = layerManager.loadLayer(this, id, msgLog)
                if (msgLog.hasErrors() || overlay == null) {
                    Logger.w(msgLog.getReport())
                    Toast.makeText(this, msgLog.getReport(), Toast.LENGTH_SHORT).show()
                } else {
                    mapView.tiledOverlay = overlay
                    updateOverlayOpacityUi(overlay)
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                val waypts = withContext(Dispatchers.IO) {
                    LoadListContinuation(this@MapActivity)()
                }
                if (waypts.isNotEmpty()) {
                    val wpOl = overlayManager?.getOverlay(2) as WaypointOverlay?
                    wpOl?.setWaypoints(waypts)
                    mapView.recycle()
                }
            }
        }

        val prefs1 = getDefaultPreferences()
        // The scalebar is on unless cb_scale is false.
        if (prefs1.getBoolean("cb_scale", true)) {
            updateScalebarLayer()
        }

        if (prefs1.getBoolean("cb_gridoverlay_enabled", false)) {
            overlayManager?.getOverlay(12)
        }

        val visOverlays =
            PreferenceUtils.getIntList(getDefaultPreferences(), "map.vis.overlays.ids")
        // Overlay ids from map.vis.overlays.ids are enabled one by one; ids the manager does not
        // return are skipped.
        if (visOverlays.isNotEmpty()) {
            for (oid in visOverlays) {
                val ol = overlayManager?.getOverlay(oid.toInt()) ?: continue
                ol.setEnabled(true)
            }
        }

        if (mapView.isScaleEnabled) {
            val baseScale = prefs1.getFloat("map.scale", 1f)
            // A base scale of 1 or less is left as the map view has it.
            if (baseScale > 1f) {
                applyBaseScale(baseScale)
            }
        }

        if (!bannerShown && mapState.isReady()) {
            centerOnCurrentLocation()
        }

        // Queued intent work runs here, in order. mapReady is set only at the end, so
        // scheduleDelayedCenter sees the map as ready.
        for (pendingAction in pendingActions) {
            pendingAction.run()
        }
        pendingActions.clear()

        updateZoomControls(mapView.zoomLevel)
        if (mapView.overZoomStep > 0) {
            updateZoomLabels(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegendFragment?.refresh()
        }

        // The tutorial appears 1.5 s later when the stored version is older than the current one.
        val tutVersion = prefs1.getInt("pres.tut.version", 0)
        if (tutVersion < Tutorial.currentVersion()) {
            mapContainer.postDelayed({ showTutorial(tutVersion) }, 1500L)
        }
        mapReady = true
        scheduleDelayedCenter()
    }

    fun showWaypointFolders(wpId: Long) {
        val wpFoldersF = WaypointFoldersFragment()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        args.putLong("wpId", wpId)
        wpFoldersF.arguments = args

        // The folder list replaces the current fragment, with the waypoint id passed in its
        // arguments.
        FragmentNavigator.replace(this, wpFoldersF)
    }

    override fun getMapView(anchorIndex: Int): ScreenTileMapView2 {
        return mapView
    }

    fun openHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    override fun onError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadListener.ErrorType, message: String?) {
        // Only the fallback error reacts: the base layer disposes the map's tiles, and the overlay
        // recycles them. Errors for layers not on screen are ignored.
        if (errCode == TiledMapLayer.TileLoadListener.ErrorType.ERR_NO_TILESERVER_URL_USING_FALLBACK) {
            if (tcInfo === mapView.tiledMapLayer) {
                mapView.dispose()
            } else {
                val curOl = mapView.tiledOverlay
                if (curOl === tcInfo) {
                    mapView.recycle()
                }
            }
        }
    }

    protected fun getNavigationDrawer(): NavigationDrawerFragment? {
        return navigationDrawerFragment
    }

    fun openManageLayers() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    override fun getTiledOverlayId(anchorIndex: Int): Long {
        return currentLayerId
    }

    override fun isOverlayVisible(layerInfo: LayerInfos.LayerInfo, anchorIndex: Int): Boolean =
        mapView.tiledOverlay?.id == layerInfo.id

    fun openOptions() {
        startActivity(Intent(this, V11OptionsActivity::class.java))
    }

    /** The holder of the overlays that outlive the overlay manager. */
    private val overlayRegistry = OverlayHolder()

    /** The id of the base layer shown. */
    var layerId: Long
        get() = currentLayerId
        set(value) {
            currentLayerId = value
        }

    /** The centre and zoom that show [bbox]; [padding] zoom levels are added to the fitting level. */
    fun centerZoomForBbox(bbox: BoundingBox, padding: Int): CenterZoom = getCenterZoom(bbox, padding)

    /**
     * Builds the NetworkStateCallback held in eventListener.
     */
    private fun createEventListener(): ConnectivityManager.NetworkCallback = NetworkStateCallback()

    internal fun getTrackStore(): RouteStore = RouteStore.getInstance(this)

    /** The legend in the right drawer, with the stores it listens to while shown. */
    val legendFragment: MapLegendFragment? get() = mapLegendFragment

    /** The track database (onDestroy's `database`); the route store is [getTrackStore]. */
    fun getRouteManager(): AppDatabase = database

    /**
     * Draws the stored routes [routeIds] on the route overlay, and [navRoute] (if any) on the
     * navigation overlay; returns the box around all of them, null if none was found.
     */
    private fun loadRouteBounds(navRoute: RouteTracker?, oMgr: OverlayManager, routeIds: LongArray): BoundingBox? {
        // A navigation route goes onto overlay 29 and starts the box. Stored routes go onto
        // overlay 10 as their contour, or their points when there is none, and extend the box. Ids
        // that do not load are skipped, and with nothing found the result is null.
        var bbox: BoundingBox? = navRoute?.let {
            (oMgr.getOverlay(29) as NavigableRouteOverlay).route = it
            BoundingBox().set(it.bbox)
        }
        val overlay = oMgr.getOverlay(10) as P2PRouteOverlay
        for (id in routeIds) {
            val route = getTrackStore().loadRoute(id) ?: continue
            overlay.addRoute(id, route.contour ?: route.points)
            bbox = bbox?.extend(route.boundingBox) ?: BoundingBox().set(route.boundingBox)
        }
        return bbox
    }

    /** New search results replace the sheet of earlier ones. */
    private fun onStartNotify() {
        gestureHandler?.dismissBottomSheet()
    }

    /** Drops the tiled overlay and its status panel. */
    fun resetTiledOverlay() {
        toggleTiledOverlay(null)
        removeFragmentsByTag("frg_toverlay_state")
    }

    /** A tap on the zoom level brings the map back to following the own position; true if it follows. */
    private fun isAutoCenterActive(): Boolean {
        // With no known location this returns false and following does not change.
        if (lastLocation == null) return false
        setFollowLocation(true)
        return followLocation
    }

    /** Opens the layer chooser; flavors show their own. */
    open fun initUi() {
        openManageLayers()
    }

    /** True while a track is recorded or followed, so a new waypoint goes to the own position. */
    private fun isFollowingTrack(): Boolean =
        MenuFlags.hasFlags(getTrackingService()?.getTrackingState() ?: 0, TrackingService.TRACK_ON or 2048)

    /** Stores a waypoint at the last known own position and shows it; unlicensed, not past the free limit. */
    private fun addWaypointAtCurrentLocation() {
        // Stops when the trial check reports a limit; a missing location also saves nothing.
        if (MapAppUtils.checkTrialAndNotify(this)) return
        val loc = LocationProvider.getLastKnownLocation(this) ?: return
        val db = WaypointDatabase.getInstance(this)
        val wp = Waypoint(db.getDefaultName(""), loc.latitude, loc.longitude, System.currentTimeMillis())
        db.saveWaypoint(wp)
        (overlayManager?.getOverlay(2) as WaypointOverlay?)?.addWaypoint(wp)
        mapView.redraw()
        Toast.makeText(this, getString(R.string.waypoint_saved, wp.name), Toast.LENGTH_SHORT).show()
    }

    /** Leaving the map ends the location updates that ran for the map alone (locating, nothing else). */
    private fun stopTrackingIdleCheck() {
        val ctrl = getTrackingService() ?: return
        // Only a state of exactly 4096 is stopped; recording or navigation keeps running while the
        // map is away.
        if (ctrl.getTrackingState() == 4096) ctrl.stopTracking()
    }

    /** Shows [layer] as the base map with the coverage check; false when there is no layer. */
    fun setMapLayer(layer: TiledMapLayer?): Boolean {
        // The coverage check is on, so a layer that does not cover the center offers the switch
        // back.
        if (layer == null) return false
        setMapLayer(layer, true)
        return true
    }

    /** A base map the user picked is kept for the next start, and the drawers close. */
    private fun onMapLayerSet(shown: Boolean, layer: TiledMapLayer?) {
        if (!shown || layer == null) return
        // The id and uuid are stored for the next start; closing the left drawer follows.
        getDefaultPreferences().edit().putLong("map.layer.id", layer.id).putString("map.layer.uuid", layer.getUuid()).apply()
        closeDrawerAfter(null)
    }

    open fun refreshUi() {
        // Runs on every layer manager callback.
        invalidateOptionsMenu()
        mapView.refresh()
    }

    /**
     * Subclasses need to hook up their map container with this method.
     */
    protected open fun setupMapContainer(mc: RelativeLayout) {
        // rootView and mapContainer point at the same layout here; flavors that override this must
        // set both.
        rootView = mc
        mapContainer = mc
    }
}
