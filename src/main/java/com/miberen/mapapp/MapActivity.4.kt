package com.miberen.mapapp

import drawing.DrawingContainer
import geo.BoundingBox
import geo.GeoPoint3
import W.FileUris
import W.FragmentNavigator
import W.LocationProvider
import W.Logger
import app.util.MenuFlags
import W.NetworkUtils
import W.SnackbarHelper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import app.waypoint.ui.ConfirmDialog
import app.waypoint.ui.DialogDismissListener
import app.waypoint.ui.EditNameDialog
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.RouteActionDialog
import app.waypoint.ui.SelectionDialog

/**
 * Abstract base activity showing the map.
 */
abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapViewHost, SearchTask.Listener,
    OverlayTask.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    MessageDialog.DialogListener, ConfirmDialog.Listener,
    RouteActionDialog.Listener, EditNameDialog.Listener, SelectionDialog.Listener,
    DialogDismissListener, ExportProgressListener, TiledMapLayer.TileLoadListener {

    /**
     * Held statically, so a layer dispatched here is seen by whichever MapActivity instance next
     * calls showPendingLayerInfo.
     */
    companion object {

        /**
         * If LayerInfo data is set, this one will be displayed.
         */
        private var pendingLayerInfo: LayerSnapshot? = null

        /**
         * Sets a LayerInfo object to be displayed.
         *
         * @param layer
         */
        fun dispatch(layer: LayerSnapshot) {
            pendingLayerInfo = layer
        }
    }

    lateinit var toolbar: Toolbar

    lateinit var drawerLayout: DrawerLayout

    lateinit var mapContainer: RelativeLayout

    lateinit var mapView: ScreenTileMapView2

    lateinit var zoomCtrls: SMZoomControls

    private var statusText: TextView? = null

    private var bottomPanel: View? = null

    private var progressBar: AProgressbar? = null

    private lateinit var northUpButton: NorthUpButton

    private var bottomPanel2: View? = null

    private var mapLegendFragment: MapLegendFragment? = null

    private var bannerController: AdController? = null

    private var atTop = false

    private var pendingAction: Runnable? = null

    private var datafieldHidden = false

    private lateinit var zoomCtrlsContainer: View

    private var mapState: DrawingContainer? = null
    private var currentLayerId: Long = 0

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private val tracksAvailable = false

    private var overlayManager: OverlayManager? = null

    private var lastBearing = 0f

    private var gestureHandler: TileMapController? = null

    private var isServiceBound = false

    private var autoHideEnabled = false

    /**
     * North-up button hidden by hideNorthUpButton()?
     */
    private var isNavUpdating = false

    private var lastLayerId = -1L

    private var followLocation = true


    override fun onHeadingChanged(heading: Float) {
        // A non-zero heading leaves north-up mode and, further down, brings the button back if it
        // is hidden. A zero heading changes neither.
        if (heading != 0F) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        if (heading != 0F) {
            if (northUpButton.visibility != View.VISIBLE) {
                // The show is posted to the UI thread.
                runOnUiThread { SnackbarHelper.show(this, northUpButton) }
            }
        }

    }


    override fun onWarning(tcInfo: TiledMapLayer, message: String?) {
        // Identity comparison: a warning for the base layer reloads it, one for the current
        // overlay only redraws, and any other layer is ignored.
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.reloadMapLayer()
        } else {
            val overlay = mapView.tiledOverlay
            if (overlay != null && overlay === tcInfo)
                mapView.redraw()
        }
    }

    protected open fun onErrorReport(errorReport: MessageLog) {
        if (errorReport.shouldShow()) {
            FragmentNavigator.showDialog(this, FragmentNavigator.createErrorDialog(errorReport.title, errorReport.message))
        }
    }

    /**
     * Shows the pending layer info, if any.
     */
    protected open fun showPendingLayerInfo() {
        // The static pending value is cleared after one use. A title and a message together
        // produce a dialog that carries the layer back in returnData; otherwise the layer state is
        // applied at once.
        pendingLayerInfo?.let { info ->
            if (info.title != null && info.message != null) {
                val dlg = MessageDialog()
                val args = Bundle()
                args.putString("title", info.title)
                args.putString("msg", info.message)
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
        // The previous layer id is kept so the coverage dialog can offer switching back to it.
        val lastMapLayerId = currentLayerId
        currentLayerId = tiledMapLayer.id

        mapView.setTiledMapLayer(tiledMapLayer)

        // This is the zoom from before the clamping below; the coverage check further down uses
        // this value, not the clamped one.
        val mapZoom = mapView.zoomLevel
        if (mapZoom > tiledMapLayer.maxZoomLevel) {
            // if zoomed in > max layer zoom
            mapView.zoomTo(tiledMapLayer.maxZoomLevel)
        } else if (mapZoom < tiledMapLayer.minZoomLevel) {
            // if zoomed out < min layer zoom
            mapView.zoomTo(tiledMapLayer.minZoomLevel)
        }

        mapView.postInvalidate()

        updateAttribution(tiledMapLayer)
        updateZoomDisplay(mapView.zoomLevel)

        FragmentNavigator.closeDialogs(this)

        // The coverage dialog is considered only when following a track and the layer is a
        // TileOobLayer.
        if (followTrack && tiledMapLayer is TileOobLayer) {
            val mapCenter = mapView.getMapCenter()
            if (!tiledMapLayer.covers(mapCenter.latitude, mapCenter.longitude, mapZoom)) {
                lastLayerId = lastMapLayerId
                val tcDlg = LayerCoverageDialog()
                val args = Bundle()
                args.putParcelable("bbox", tiledMapLayer.bbox)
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
            val cid = tiledMapLayer.id.toString()
            if (CreditsNotice.isPending(this, cid)) {
                CreditsNotice.show(this, tiledMapLayer.getLabel(this), it, cid)
            }
        }
    }

    override fun onMapTouchEvent(e: MotionEvent): Boolean {
        // A consumed gesture skips everything below. An open zoom-scale fragment is removed and
        // the event is left unconsumed, and hideOverlayIfAllowed is not called for that touch.
        if (gestureHandler?.handleTouchEvent(e) == true) {
            return true
        } else if (ZoomScaleFragment.isShown()) {
            removeFragmentByTag("zscl")
            return false
        }

        // Masking drops the pointer index bits, so a second finger's ACTION_POINTER_DOWN matches
        // as well.
        when (e.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                hideOverlayIfAllowed()
            }
        }
        return false
    }

    override fun onDialogResult(requestCode: Int, name: String, selItems: LongArray?, extras: Bundle?) {
        // Only results carrying a routeInfoId are handled. The two request codes differ only in
        // the flag passed to loadTrackAndRecenter.
        if (extras == null || !extras.containsKey("routeInfoId")) return

        resolveTrack(extras.getLong("routeInfoId"), name).also { track ->
            track.name = name
            if (extras.containsKey("desc")) track.description = extras.getString("desc")
            if (extras.containsKey("parentFolderId")) {
                track.parentFolderId = extras.getLong("parentFolderId", -1L)
            }
            when (requestCode) {
                2311 -> {
                    loadTrackAndRecenter(track, true)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                }
                2312 -> {
                    loadTrackAndRecenter(track, false)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                }
            }
        }
    }

    protected open fun updateMapView(requestCode: Int, resultCode: Int) {
        try {
            refreshMapView(requestCode, resultCode)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun onDialogButton(requestCode: Int) {

    }

    override fun getActiveTiledOverlayId(mapId: Int): Long {
        // Returns -1 when no tiled overlay is set; mapId is not consulted.
        return mapView.tiledOverlay?.id ?: -1L
    }

    fun unregisterMapListener() = bannerController?.unregister(this)

    fun registerMapListener() = bannerController?.register(this)


    fun setLastHeading(lastHeading: Float) {
        lastBearing = lastHeading
    }

    override fun onFlingGesture(x: Float, y: Float): Boolean {
        gestureHandler?.onFling(x, y)
        return true
    }

    /**
     * Restore datafield panel (if hidden).
     */
    fun restoreDatafieldPanel() {
        if (datafieldHidden) {
            // A null container counts as not visible. The panel is re-shown only if
            // hideDatafieldPanel had hidden it.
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
        if (isNavUpdating) {
            if (northUpButton.visibility != View.VISIBLE) {
                SnackbarHelper.show(this, northUpButton)
                isNavUpdating = false
            }
        }
    }

    fun enableMenuHints() {
        mapState?.setActive(true)
    }

    fun updateMenuHandle() {
        // Overlay 11 is kept and deactivated here; enableMenuHints can reactivate it only after
        // this call has found it.
        if (overlayManager?.hasOverlay(11) == true) {
            mapState = overlayManager?.getOverlay(11)
            mapState?.setActive(false)
        }
    }

    override fun onSearchResults(searchResults: List<Waypoint>) {
        showSearchResults(searchResults)
    }

    fun closeDrawerAfter(action: Runnable?) {
        pendingAction = action
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun attachToolbar() {
        SnackbarHelper.show(this, toolbar)
    }

    protected open fun hideOverlayIfAllowed() {
        // Following is switched off only when auto-hide is enabled and following is currently on.
        if (autoHideEnabled && followLocation) {
            setFollowLocation(false)
        }
    }

    /**
     * Centers the map on the current location.
     */
    protected open fun centerOnCurrentLocation() {
        val loc = LocationProvider.getLastKnownLocation(this)
        val layer = mapView.tiledMapLayer

        if (loc != null) {
            // A location outside the layer's coverage box falls back to applyTrackLocation; a
            // location inside it leaves the map unchanged.
            if (layer is TileOobLayer) {
                if (!layer.coverageBBox.contains(
                        loc.latitude,
                        loc.longitude
                    )) {
                    applyTrackLocation(layer)
                }
            } else {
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
            // Example: a 1080x1920 screen with 256 px tiles gives floor(1080 / 256) = 4, capped to
            // zoom 2. A screen narrower than one tile gives zoom 0.
            val zoom = min(2, floor(smallSize / tileSize).toInt())
            mapView.zoomTo(zoom)
            mapView.postInvalidate()
        }

        // This runs on every branch, including when no location and no layer were available.
        updateZoomDisplay(mapView.zoomLevel)
    }

    /**
     * Hide north-up button.
     */
    fun hideNorthUpButton() {
        // The flag is set only when this call actually hides the button, so restoreNorthUpButton
        // re-shows only what was hidden here.
        if (northUpButton.visibility == View.VISIBLE) {
            SnackbarHelper.hide(this, northUpButton)
            isNavUpdating = true
        }
    }

    /**
     * Show datafield panel.
     */
    protected open fun setDatafieldVisible(value: Boolean) {
        // The container is inflated only when showing; hiding with no container does not create
        // one.
        if (value && null == datafieldContainer) inflateDatafieldContainer()
        setDatafieldsShown(value)
    }

    fun hideDatafieldPanel() {
        if (datafieldContainer?.visibility == View.VISIBLE) {
            setDatafieldsShown(false)
            datafieldHidden = true
        }
    }

    fun removeProgressFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("frg_pgr")
        if (fragment != null) {
            // The removal goes ahead even after the state has been saved, and may then be missing
            // when the activity is restored.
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
        val icon = menu.add(
            Menu.NONE, 300,
            0, R.string.lyr
        ).setIcon(R.drawable.ic_layers_m0)
        return icon
    }

    fun moveToBounds(bbox: BoundingBox, maxZoom: Int) {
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

        var zoom = mapView.getZoomLevelForBBox(bbox)
        // The clamp applies the minimum first and the maximum last. Example: computed 18 with
        // limits 3..16 gives 16, and computed 1 gives 3.
        zoom = min(maxZoom, max(minZoom, zoom))

        setZoomLevel(zoom)
        mapView.postInvalidate()
    }

    /**
     * Invoked on every zoom level change.
     *
     * @param zoom zoom level
     */
    override fun onZoomLevelChanged(zoom: Int) {
        // Posting runs the display update through zoomCtrls' message queue on the UI thread,
        // whatever thread reported the change.
        zoomCtrls.post { updateZoomDisplay(zoom) }
    }

    override fun removeOverlay(index: Int) {
        try {
            // Without a tracking service, state 0 is passed.
            overlayManager?.updateTrackingState(getTrackingService()?.getTrackingState() ?: 0)

            if (mapView.tiledOverlay != null) {
                toggleTiledOverlay(null)

                mapView.redraw()
                removeFragmentByTag("frg_toverlay_state")
            }

            val service = getTrackingService()
            // The gesture handler is reset only when a service exists and its state lacks flag
            // 2112. A RemoteException leaves the steps already taken in place.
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

        // The checks run in a fixed order and the first failing one shows its dialog and returns
        // false. A RemoteException while reading the tracking state is only logged, and the
        // network checks still run.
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
    protected open fun showDatafieldForMode(mode: DatafieldConfig.DatafieldMode) {
        inflateDatafieldContainer()
        // The container is inflated even when no tracking service exists; it is then left without
        // setup.
        if (getTrackingService() != null) {
            datafieldContainer?.setup(this, getTrackingService()!!, mode)
        }
    }

    override fun getOverlayManager(index: Int): OverlayManager? {
        return overlayManager
    }


    override fun onSelectionResult(requestCode: Int, selected: Array<SelectionDialog.Item>, returnData: Intent?) {
    }

    protected open fun setOverlayLayer(overlay: TiledMapLayer?) {
        mapView.setTiledOverlay(overlay)
        // check for new credits
        overlay?.also {
            it.getAttribution(this)?.also { attribution ->
                val cid = it.id.toString()
                // Credits are shown only while CreditsNotice reports this layer id as pending.
                if (CreditsNotice.isPending(this, cid)) {
                    CreditsNotice.show(this, it.getLabel(this), attribution, cid)
                }
            }
        }

        // This also runs for a null overlay, so the opacity UI follows removal too.
        updateOverlayOpacityUi(overlay)
    }

    /**
     * Holder for the result of centerZoomForBbox, which moveToBounds applies.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    override fun onActivityResult3(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            323 -> {
                val uri = FileUris.getUriForFile(this, getPrintFile())
                // A cancelled result opens the image in a chooser with read permission granted on
                // the URI. Any other result shares it with the map center as text, e.g. "Center, "
                // followed by the formatted coordinates.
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

}
