package com.miberen.mapapp

import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import com.miberen.mapapp.navigation.NavigableRouteOverlay
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import dialog.ActionDialog
import dialog.ConfirmDialog
import dialog.IconPickerDialog
import dialog.LocationAwareListener
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.RouteActionDialog
import geo.GeoPoint
import geo.GeoPoint3
import overlays.LabelOverlay
import res.AnimResources
import res.AppStrings
import routing.NavigationRoute
import app.util.ActivityUtil
import app.util.ErrorLogger
import app.util.MenuFlags
import app.util.SnackbarHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class MapActivity : TrackingActivity(), TileMapViewCallback, MapViewHost, ZoomSupport.ZoomListener,
    OverlaySupport.MapOverlayListener, SharedPreferences.OnSharedPreferenceChangeListener,
    MessageDialog.DialogListener, IconPickerDialog.IconPickerListener, RouteActionDialog.Listener,
    ConfirmDialog.ConfirmListener, ActionDialog.ActionListener, LocationAwareListener, ExportProgressListener,
    TiledMapLayer.TileLoadListener {

    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    private lateinit var northUpButton: NorthUpButton

    lateinit var mapContainer: RelativeLayout

    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls

    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView

    private var overlayManager: OverlayManager? = null
    private var gestureHandler: GestureHandler? = null

    private var gpsFixed: Boolean = false

    private lateinit var locationSyncButton: FadeButton

    private var autoHideEnabled: Boolean = false
    private var followLocation: Boolean = true
    private var controlsEnabled: Boolean = true

    private var optionFlag: Boolean = false
    private var modeFlag: Boolean = false
    private var stateFlag: Boolean = false
    private var trackingFeatureEnabled: Boolean = false

    companion object {
        fun restoreState(state: InstanceState) {
            applyInstanceState(state)
        }
    }

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Regaining a network clears offline mode and refreshes the map so tiles reload; losing it
     * only marks the map offline.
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
        if (wPoints == null) return

        CoroutineScope(Dispatchers.Main).launch {
            prepareWaypointDisplay()
            val centerZoom = withContext(Dispatchers.Default) {
                loadWaypointsCenterZoom(wPoints)
            }

            // The background load may finish after the activity is gone, and a null result leaves
            // the map untouched.
            if (ActivityUtil.isAlive(this@MapActivity) && centerZoom != null) {
                mapView.apply {
                    mapCenter = centerZoom.center
                    setZoom(centerZoom.zoom)
                    invalidate()
                }
            }
        }
    }

    private fun refreshOverlayItem(id: Long, index: Int, moveMap: Boolean) {
        overlayManager?.let { om ->
            CoroutineScope(Dispatchers.Main).launch {
                val bbox = withContext(Dispatchers.Default) {
                    loadItemBounds(om, id, index, moveMap)
                }

                // Overlays are updated only if the activity is still alive when the bounds arrive;
                // the map moves only when moveMap is set and bounds were found.
                if (ActivityUtil.isAlive(this@MapActivity)) {
                    updateOverlays()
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

    private fun onTrackingStateChanged(flags: Int, changedFlags: Int) {

        // The menu is closed because the flags change which items apply; invalidateOptionsMenu
        // below rebuilds it.
        mapMenu?.close()

        // gpsFixed is cleared on every callback and set again only by the mode branches below, so
        // it always reflects the current flags.
        gpsFixed = false
        var datafieldMode = DatafieldKeys.DatafieldMode.Undefined

        overlayManager?.onTrackingFlags(trackingControl, flags, changedFlags)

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

        refreshTrackingState(flags)

        // Only the first matching branch runs, so 512 wins over 1024, 1024 over 2048, and 2048
        // over 4096 when several bits are set.
        when {
            MenuFlags.has(flags, 512) -> {
                datafieldMode = DatafieldKeys.DatafieldMode.Goto
                gpsFixed = true
                modeTrackingSet = true
            }
            MenuFlags.has(flags, 1024) -> {
                modeTrackingSet = true
                datafieldMode = DatafieldKeys.DatafieldMode.P2PRouteNavigation
                // Navigation modes raise the zoom to 16 only from below, and only if the current
                // layer can show level 16; a higher zoom is left as is.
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

        // Entering tracking or navigation positions the map at the last known location at once,
        // without waiting for the next update; a RemoteException is logged and the state change
        // continues.
        if (modeTrackingSet or modeNavigationSet) {
            try {
                trackingControl?.lastLocation()?.let {
                    updateLocation(it, null, false)
                }
            } catch (e: RemoteException) {
                ErrorLogger.logError(e)
            }
        }

        handleDatafieldRecord(flags, modeNavigationSet or modeTrackingSet or modeLocateMeSet, datafieldMode)

        toggleInfoButton(flags)

        // The nav fragment is shown or removed only when maskedFlagsChanged reports a change under
        // mask 2112, so repeated callbacks with the same bits do not add or remove it again.
        if (maskedFlagsChanged(flags, changedFlags, 2112)) {
            if (MenuFlags.has(flags, 2112)) {
                gestureHandler?.showNavFragment()
                gpsFixed = true
            } else {
                gestureHandler?.removeNavFragment()
            }
        }

        invalidateOptionsMenu()

        // The sync button appears only when a mode is active and the map is not following the
        // location.
        if (gpsFixed) {
            if (followLocation) hideLocationSyncButton() else showLocationSyncButton()
            updateNorthUpButton()
            northUpButton.setNorthUpMode(!controlsEnabled)
        } else {
            hideLocationSyncButton()
        }

        if (defaultPrefs.getBoolean("cb_beep_on_fix", true)) {
            // With no flags set, the volume keys control the ring stream; any set flag switches
            // them to the notification stream.
            setVolumeControlStream(if (flags == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION)
        }
    }

    private fun createCenterRunnable(gp: GeoPoint3): Runnable {
        return Runnable {
            showMapLocationMarker(gp)
        }
    }

    /**
     * Check if the tracking-service is in "idle" mode, which is no tracking.
     */
    private fun isTrackingIdle(): Boolean {
        // A missing control or a RemoteException counts as idle, so callers never see an exception
        // from here.
        return try {
            trackingControl == null || trackingControl?.state == 0
        } catch (e: RemoteException) {
            ErrorLogger.logError(e)
            true
        }
    }

    private fun refreshWaypoints(ids: LongArray, moveMap: Boolean) {
        // An empty id array returns before any coroutine is launched.
        if (ids.isEmpty()) return

        overlayManager?.let { om ->
            CoroutineScope(Dispatchers.Main).launch {
                val bbox = withContext(Dispatchers.Default) {
                    loadWaypointBounds(om, ids, this@MapActivity, moveMap)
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
        // The scale label appears only above 1x, e.g. 1.5 shows "1.5x"; overZoom 2 shows "+2".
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

    private fun createSearchRunnable(searchResults: List<Address>): Runnable {
        return Runnable {
            showSearchResults(searchResults)
        }
    }

    private fun handleLocateAction() {
        // Without a fix a location is requested; with one the map recenters on it.
        if (!gpsFixed) {
            LocationHelper.requestLocation(this, trackingControl)
        } else {
            syncToLocation(true)
        }
    }

    private fun showLocationSyncButton() {
        locationSyncButton.show()
    }

    private fun isTrackingFeatureActive(): Boolean {
        // A null control reads as state 0, so this is false when no service is connected.
        return trackingFeatureEnabled && MenuFlags.has(trackingControl?.state ?: 0, 384)
    }

    private fun runSelectZoomLevel(zoom: Int) {
        selectZoomLevel(zoom)
    }

    private fun showMapLocationMarker(pt: GeoPoint3, title: String = getString(AppStrings.map_location), zoom: Int = 12) {
        val geoPoint = GeoPoint(pt)
        (overlayManager?.getOverlay(25) as LabelOverlay?)?.setPoint(geoPoint)
        mapView.apply {
            mapCenter = pt
            setZoom(zoom)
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
        // Toggles between child 0 and 1. When opening, the seekbar is first set from the overlay's
        // current opacity so it starts at the real value.
        viewSwitcherOverlayOpacity.displayedChild = if (viewSwitcherOverlayOpacity.displayedChild == 0) 1 else 0
        if (viewSwitcherOverlayOpacity.displayedChild == 1) {
            mapView.tiledOverlay?.let { tiledOverlay ->
                val valueMapper = seekbarOverlayOpacity.valueMapper
                (valueMapper as WideSeekbar.PercentValueMapper).setPercentValue(tiledOverlay.opacity)
            }
            showOverlayOpacityControls()
            mapView.refresh()
        }
    }

    private fun onOverlayOpacityCloseClick(v: View) {
        viewSwitcherOverlayOpacity.displayedChild = 0
        hideOverlayOpacityControls()
        mapView.refresh()
    }

    private fun showNavigationRoute(route: NavigationRoute) {
        (overlayManager?.getOverlay(29) as NavigableRouteOverlay).setRoute(route)
        moveToBounds(route.bounds)
    }

    private fun createWaypointIdsRunnable(wPointIDs: LongArray): Runnable {
        return Runnable {
            showWaypointsByIds(wPointIDs)
        }
    }

    private fun onNorthUpClick(v: View) {
        try {
            val control = trackingControl
            // 7808 is the sum of 128, 512, 1024, 2048 and 4096. In those modes the button toggles
            // north-up; otherwise it resets the rotation to 0 once and highlights the button.
            if (control != null && MenuFlags.has(control.state, 7808)) {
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
        val fm = supportFragmentManager
        // The return inside forEach leaves the whole function, so only the first tag that has a
        // fragment is removed and true is returned; later tags are not checked.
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
        performButtonAction()
    }
}
