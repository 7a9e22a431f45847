package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import cache.LayerInfos
import com.miberen.mapapp.layers.ScalebarOverlay
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import dialogs.ColorPickerDialog
import dialogs.IconPickerDialog
import dialogs.ItemPickerDialog
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.RouteActionDialog
import dialogs.WaypointSelectionListener
import geo.GeoPoint3
import geo.LocationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.R as LibR
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.MenuFlags
import util.ScaleConverter
import app.util.SnackbarHelper

abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapViewHost, ItemSelector.ItemSelectionListener,
    MapPositionSource.MapPositionListener, SharedPreferences.OnSharedPreferenceChangeListener,
    MessageDialog.DialogListener, IconPickerDialog.IconPickerListener, ItemPickerDialog.ItemPickerListener,
    RouteActionDialog.RouteActionListener, ColorPickerDialog.ColorPickerListener, WaypointSelectionListener,
    ExportProgressListener, TiledMapLayer.TileLoadListener {

    companion object {

        fun dispatch(b: LayerSnapshot) {
            setActivityCallback(b)
        }
    }

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private val tracksAvailable: Boolean = false

    private val mapSettings = ScaleConverter()

    private var atTop: Boolean = false

    lateinit var rootView: RelativeLayout
    lateinit var mapView: ScreenTileMapView2

    private var lastBearing: Float = 0f
    private var lastLocation: Location? = null
    private var datafieldHeight: Float = 0f
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var followLocation: Boolean = true
    private var isAutoCentering: Boolean = false
    private var centeredOnce: Boolean = false

    private val datafieldKeys = DatafieldKeys()
    private var gestureHandler: TileMapController? = null
    private var overlayManager: OverlayManager? = null

    private var controlsEnabled: Boolean = true

    private var currentLayerId: Long = 0L
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var attributionContainer: LinearLayout

    private lateinit var locationSyncButton: FadeButton
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    private lateinit var northUpButton: NorthUpButton
    private lateinit var btInfo: View

    // Handles hardware keys: d-pad pans, +/- keys zoom, letter keys trigger actions
    private fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> panMap(Direction.UP)
            KeyEvent.KEYCODE_DPAD_DOWN -> panMap(Direction.DOWN)
            KeyEvent.KEYCODE_DPAD_LEFT -> panMap(Direction.LEFT)
            KeyEvent.KEYCODE_DPAD_RIGHT -> panMap(Direction.RIGHT)
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_NUMPAD_SUBTRACT ->
                mapView.zoomOut(null)
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_NUMPAD_ADD -> mapView.zoomIn(null)

            // This key only turns following on and never turns it off.
            KeyEvent.KEYCODE_C -> {
                if (!followLocation) setFollowLocation(true)
            }
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R -> super.toggleRecording()
            KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_N -> TrackingActions.refreshState(this, trackingService)
            KeyEvent.KEYCODE_T -> openTripMaster()
            else -> return false
        }
        // Handled keys are consumed. Unmatched keys return false so default handling continues.
        return true
    }

    private fun refreshTrackingState(){
        TrackingActions.refreshState(this, trackingService)
    }

    // Stops following the location while a recording state other than 0 is reported
    private fun stopFollowingIfIdle() {
        try {
            if (trackingService == null) {
                return
            }
            val service = trackingService
            if (service != null && service.recordingState() == 0) {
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
        // An unchanged value returns early, so there is no recentering and no button toggling.
        if (followLocation == follow) {
            return
        }
        followLocation = follow

        // When following is turned on, the map jumps to the last known location at once instead of
        // waiting for the next fix.
        if (follow && lastLocation != null) {
            mapView.setMapCenter(lastLocation!!)
            mapView.postInvalidate()
        }

        if (followLocation) {
            if (gestureHandler?.hideNavInstructions() == true) {
                locationSyncButton.setText(R.string.location_sync_on)
            }
        } else {
            if (gestureHandler?.showNavInstructions() == true) {
                locationSyncButton.setText(R.string.location_sync_off)
            }
        }

        if (follow) {
            hideLocationSyncButton()
        } else {
            showLocationSyncButton()
        }
    }

    private fun updateScalebarLayer() {
        val padding = MapAppUtils.getSnapPadding(this, mapView, atTop)
        overlayManager?.getOrCreateOverlay(11, padding)
    }

    // Moves the scalebar so that it is not covered by the datafield container
    private fun updateScalebar() {
        if (overlayManager?.hasOverlay(11) == true) {
            val ovl = overlayManager?.getOverlay(11) as ScalebarOverlay
            val datafieldShown = datafieldContainer?.isVisibleAndShown() ?: false

            if (!atTop) {
                // The offset includes the datafield height only while the container is visible and
                // shown. setRange returning true triggers the tile refresh, so an unchanged range
                // causes no redraw.
                if (ovl.setRange(ovl.baseSize() + (if (datafieldShown) datafieldHeight else 0f) + lastBearing)) {
                    mapView.refreshTiles()
                }
            } else if (!resources.getBoolean(LibR.bool.sideLayout) &&
                ovl.setRange(MapAppUtils.getSnapPadding(this, mapView, atTop))) {
                mapView.refreshTiles()
            }
        }
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        /**
         * Regaining a network refreshes the tiles so the map reloads online. Losing it only marks
         * the map offline.
         */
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

    private fun handleDatafieldRecord(trackingState: Int, showLive: Boolean, mode: DatafieldKeys.DatafieldMode) {
        var show = showLive
        // The record datafield is shown only if its per-mode preference allows it, defaulting to
        // true. Otherwise the container is hidden.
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
     * Compares only the bits selected by the mask. For example, 0b0110 and 0b0010 with mask 0b0100
     * give 0b0100 against 0, so this returns true.
     */
    private fun maskedFlagsChanged(modifiedBits: Int, newFlags: Int, mask: Int): Boolean {
        return (modifiedBits and mask) != (newFlags and mask)
    }

    private var mapReady = false
    private var isServiceBound: Boolean = false
    private var bannerShown: Boolean = false

    private val serviceConnection: TrackingServiceConnection = TrackingServiceConnection(this)

    private fun updateAttribution(layer: TiledMapLayer) {
        setAttributionView(layer.createOverlayView(this, attributionContainer, layoutInflater))
    }

    private fun updateStatusView(event: Int) {
        // Busy flags are checked before the notice flag, so busy wins when both are set.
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
        // Runs only with the service bound, the map ready and no recording active. The dialog is
        // posted 1500 ms later on the root view.
        if (resources.getBoolean(R.bool.dimenGutter) && isServiceBound && mapReady && trackingService != null) {
            val service = trackingService
            if (service != null && service.recordingState() == 0) {
                rootView.postDelayed({
                    RateAppDialogFragment.showIfNeeded(
                        this@MapActivity,
                        mapState.centerZoom()
                    )
                }, 1500)
            }
        }
    }

    /**
     * Returns true when the caller may continue. It returns false only when the recording dialog
     * was shown. A missing service or a RemoteException also lets the caller continue.
     */
    private fun tryOpenRecordingDialog(): Boolean {
        if (trackingService == null) {
            return true
        }
        try {
            val trackingState: Int = trackingService?.recordingState() ?: 0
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
        // The return leaves only this function. A null layer changes nothing.
        tol?.let {
            fitBoundsWithZoom(it.tileBounds, it.minZoom(), it.maxZoom())
            return
        }
    }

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
    private fun updateLocationAndOverlays(
        loc: Location?,
        source: LocationSource?,
        isInitial: Boolean = false,
        forceUpdate: Boolean = false
    ) {
        // Location updates that arrive while the activity is finishing are dropped before they
        // reach the overlays or the map.
        if (isFinishing) {
            return
        }

        overlayManager?.onLocationChanged(loc, source, isInitial)

        if (loc != null) {
            lastLocation = loc

            if (forceUpdate && getDefaultPreferences().getString("pkey_wf_locate_me", "pref_wf_do_nothing") == "pref_wf_zoom_to_fit"
                && !isAutoCentering && followLocation && loc.hasAccuracy() && mapView.width > 0) {
                // Fits the accuracy circle's diameter in both directions, so an accuracy of 25 m
                // fits 50 m by 50 m. Setting isAutoCentering makes this zoom happen at most once,
                // and only after layout, when the view width is above 0.
                val size = loc.accuracy * 2
                val zoom = mapView.zoomForScale(size, size)
                if (mapView.zoomLevel != zoom) {
                    setZoomLevel(zoom)
                    isAutoCentering = true
                }
            }

            if (followLocation) {
                if (controlsEnabled && source?.type() == LocationSource.Type.GPS_DELTA) {
                    // tracksAvailable is fixed to false, so the raw value from the source is
                    // always applied as the scale.
                    val scale = if (tracksAvailable) {
                        mapSettings.convertScale(source.value())
                    } else {
                        source.value()
                    }
                    mapView.setScale(scale, false)
                }
                mapView.setMapCenter(loc)
                // The first fix that is not forced centers the map and raises the zoom to at least
                // 12, once. Later fixes keep the user's zoom level.
                if (!forceUpdate && !centeredOnce) {
                    if (mapView.zoomLevel < 12) {
                        setZoomLevel(12)
                    }
                    centeredOnce = true
                }

                mapView.postInvalidate()

                hideLocationSyncButton()

            } else {
                showLocationSyncButton()
                mapView.postInvalidate()
            }
        } else {
            source?.let {
                mapView.postInvalidate()
            }
        }
    }

    private fun toggleInfoButton(waypointFlags: Int) {
        val hideInfo = MenuFlags.hasFlags(waypointFlags, 7808)
        // Visibility changes only when it actually differs from the requested state.
        if (hideInfo && btInfo.visibility == View.VISIBLE) {
            btInfo.visibility = View.GONE
            return
        }
        if (!hideInfo && btInfo.visibility == View.GONE) {
            btInfo.visibility = View.VISIBLE
        }
    }

    private fun inflateDatafieldContainer() {
        // A ViewStub can be inflated only once and then leaves the hierarchy, so a second call
        // must not look it up again.
        if (datafieldContainer != null) return

        val datafieldStub = findViewById<ViewStub>(R.id.stubDatafield)
        val lp = datafieldStub.layoutParams as ViewGroup.MarginLayoutParams
        val res = getResources()
        val sideLayout = res.getBoolean(LibR.bool.sideLayout)
        val sizeInfo = OnMapDatafieldContainer.sizeFor(this)
        lp.topMargin = res.getDimensionPixelOffset(LibR.dimen.datafieldTopMargin)
        val sizePx: Int = sizeInfo.sizePx
        if (sideLayout) {
            lp.width = sizePx
        } else {
            lp.height = sizePx
        }

        // In the side layout only the width is set, so this keeps whatever height the stub's
        // params already had.
        datafieldHeight = lp.height.toFloat()

        datafieldContainer = datafieldStub.inflate() as OnMapDatafieldContainer

        // The side layout takes precedence over atTop when choosing the snackbar position.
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
        val fragment = mgr.findFragmentByTag("frg_toverlay_state")
        if (active) {
            var ctn = rootView.findViewById<View>(R.id.layerOverlayContainer)
            // Falls back to the root view when the layout has no dedicated overlay container.
            if (ctn == null) ctn = rootView
            val ctnId = ctn.id
            // Adds the status fragment only once, under its tag. Later calls only update the
            // overlay it shows.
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
        // The layers are loaded on the IO dispatcher and applied on Main. A null or empty result
        // leaves the overlays untouched.
        CoroutineScope(Dispatchers.Main).launch {
            val layers = withContext(Dispatchers.IO) {
                TiledCacheInfosLongIds.get(this@MapActivity, layerIds)
            }
            layers?.let {
                if (layers.isNotEmpty()) {
                    applyOverlayList(this@MapActivity, layers)
                }
            }
        }
    }

    private fun applyMapState(state: LayerSnapshot) {
        val layerInfos = LayerInfos.getInstance(this)
        if(!state.isEnabled) {
            val layer = mapView.tiledMapLayer
            // The base layer is only replaced when none is set or its timestamp differs from the
            // snapshot's layer id. This avoids reloading the same layer.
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
        state.layerSource?.let {
            val zoom = mapView.zoomLevelForBbox(it)
            mapView.setMapCenter(it.center())
            // Zooms one level closer than the level computed for the bounding box.
            mapView.setZoomLevel(zoom + 1)
        }
        mapView.refreshTiles()
    }

    private fun unregisterNetworkListener() {
        // Unregisters only when a callback was registered.
        networkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Shows the given overlay layer, or removes the overlay if it is already shown or null
    private fun toggleTiledOverlay(layer: TiledMapLayer?): Boolean {
        val activeLayer = mapView.tiledOverlay
        // A layer whose timestamp matches the active overlay turns the overlay off, as does a null
        // layer. The return value tells whether an overlay is shown afterwards.
        var layerActive = layer != null && (activeLayer == null || activeLayer.timestamp != layer.timestamp)
        if (layerActive) {
            setOverlayLayer(layer)
        } else {
            setOverlayLayer(null)
        }
        mapView.refreshTiles()
        return layerActive
    }

}
