package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.ui.ProgressFragment
import com.miberen.mapapp.wizard.WizardResultHandler
import com.google.android.material.snackbar.Snackbar
import app.util.ActivityUtil
import util.BitFlags
import app.util.ErrorLogger
import app.util.LocationProvider
import app.util.ResultHandler
import dialogs.ConfirmDialog
import dialogs.DialogListener
import dialogs.InputDialog
import dialogs.ItemListDialog
import dialogs.MultiChoiceDialog
import dialogs.OptionsDialog
import geo.GeoPoint3
import overlays.RangeOverlay
import com.miberen.mapapp.projection.Projection
import location.search.PlaceResult
import map.waypoint.RulerOverlay
import layers.LayerInfos
import lib.LibBools
import lib.LibStrings
import navigation.RouteTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapViewHost, MapLayerSelection.Listener, OverlaySelection.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener, ItemListDialog.Listener,
    MultiChoiceDialog.Listener, ConfirmDialog.Listener, InputDialog.Listener,
    OptionsDialog.Listener, DialogListener, ExportProgressListener, TiledMapLayer.TileLoadListener {

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /** Switches the map view between offline and online mode following the network state. */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            // Once the map is back online, tiles are refreshed so that tiles missing while offline
            // are requested again.
            mapView.refreshTiles()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    companion object {

        fun dispatch(b: LayerSnapshot) {
            this@Companion.setActivityCallback(b)
        }
    }

    private var viewSwitcher: ViewSwitcher? = null
    private var imageButton: ImageButton? = null







    private var statusText: TextView? = null
    lateinit var toolbar: Toolbar
    private var distanceText: TextView? = null
    private lateinit var northUpButton: NorthUpButton
    private var bottomPanel2: View? = null

    private var legendAttached = false

    // Helper to resolve ad stuff.
    private var bannerController: AdController? = null


    private var centeredOnce = false

    lateinit var mapContainer: RelativeLayout

    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls

    private var pendingAction: Runnable? = null
    private var exitHintShown = false
    private var currentLayerId = 0L
    private var lastLayerId = -1L

    private var datafieldContainer: OnMapDatafieldContainer? = null


    /** Overlay manager. */
    protected var overlayManager: OverlayManager? = null

    var gestureHandler: MapTouchController? = null

    private var followLocation = true

    private val serviceConnection = createServiceConnection()
    private val eventListener = createEventListener()
    private var controlsEnabled = true







    protected fun updateZoomControls(zoom: Int) {
        // With no tiled layer there is no zoom range, so the controls keep their previous state.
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
            // Zoom levels outside 0 to the layer's max zoom are ignored, as is any call made while
            // no tiled layer is set.
            if (zoom >= 0 && zoom <= it.maxZoomLevel) {
                this.mapView.zoomTo(zoom)
            }
        }
    }

    open fun applyRoutes(routeIDs: LongArray?) {
        val loadedData = NavigationState.mapSettings
        if (routeIDs != null && routeIDs.isNotEmpty()) {
            loadRoutes(routeIDs, loadedData)
        }

        // The stored settings are cleared even when no route IDs were given, so they are applied
        // at most once.
        NavigationState.mapSettings = null
    }

    fun loadRoutes(routeIDs: LongArray, loadedData: RouteTracker?) {
        val oMgr = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bounds = withContext(Dispatchers.Default) {
                loadRouteBounds(loadedData, oMgr, routeIDs)
            }
            // Bounds are loaded off the main thread, so the activity may have been finished by the
            // time they arrive; nothing touches the views unless it is still usable.
            if (ActivityUtil.isActivityUsable(this@MapActivity)) {
                bounds?.apply {
                    moveToBounds(this, -1)
                }

                // One route opens its route sheet, but only when the tracking service is bound and
                // none of the 3168 flag bits are set; several routes close any open bottom sheet.
                if (routeIDs.size == 1) {
                    val tss = trackingService
                    if (tss != null && !BitFlags.isSet(tss.stateFlags(), 3168)) {
                        gestureHandler?.showRouteSheet(routeIDs.first())
                    }
                } else {
                    gestureHandler?.dismissBottomSheet()
                }
            }
        }
    }

    override fun onProjectionChanged(newProjection: Projection) {
        // The presence check comes first because getOverlay is cast straight to RangeOverlay.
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
                datafieldContainer?.datafieldController?.let {
                    for (id in selected) {
                        it.sendServiceCommand(id)
                    }
                }
            }
        }
    }

    protected open fun initBanner() {
        try {
            val bannerCont = findViewById<ViewStub>(ViewIds.bannerStub)
            bannerController =
                MapAppSpecificsProvider.getInstance(this).getAdController(this)
            if (bannerController?.isEnabled() == true) {
                bannerController?.loadBanner(
                    this,
                    bannerCont!!,
                    object : AdController.BannerListener {
                        override fun isDismissed(): Boolean {
                            return false
                        }

                        override fun onBannerLoaded(banner: View) {
                            // The banner area is never smaller than the minimum banner height,
                            // even if the loaded view reports less.
                            setLastHeading(Math.max(
                                resources.getDimension(MapAppDimenIds.bannerMinHeight),
                                banner.height.toFloat()
                            ))
                            onResumeNotify()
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
                // The first two values are used as a pair, so shorter arrays are ignored.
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
                val dfCont = datafieldContainer ?: return
                val dfCtrl = dfCont.datafieldController ?: return
                data?.takeIf { (it.hasExtra("used_field")) }?.also {
                    val slotId = it.getIntExtra("used_field", -1)
                    val dfoption = (selected as OptionsDialog.ValueOption).value()
                    dfCtrl.replaceFieldType(slotId, dfoption)
                }
            }
            2317 -> {
                // The safe cast means any option that is not a TextOption starts no search.
                val query = (selected as? OptionsDialog.TextOption)?.text()
                query?.also { searchTerm ->
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressFragment(getString(AppStrings.searchProgressMessage))

                        // A location passed with the dialog result takes precedence over the last
                        // known device location.
                        val extraLoc =
                            data?.getParcelableExtra<Location>("searchLoc")
                                ?: LocationProvider.lastKnownLocation(this@MapActivity)
                        val searchResults = withContext(Dispatchers.IO) {
                            searchTextLocationMulti(
                                searchTerm,
                                this@MapActivity,
                                extraLoc
                            )
                        }
                        removePagerFragment()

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
        showViewOnUiThread(northUpButton)
    }

    override fun onProgress(itemType: ExportListener.ExportItemType, progress: Int, vararg selectedIDs: Long) {
        gestureHandler?.onProgress(itemType, progress, *selectedIDs)
    }

    override fun onMotionEvent(event: MotionEvent) {
    }

    override fun onItemsLoaded(items: java.util.ArrayList<*>) {
        showWaypoints(items)
    }

    fun stopTrackingAndExit() {
        try {
            // A RemoteException is only logged, so unbinding, stopping the service and finishing
            // still happen.
            trackingService?.stopTracking()
        } catch (e: RemoteException) {
            ErrorLogger.logException(e)
        }
        unbindTrackingService()
        stopService(
            Intent(this, TrackingService::class.java)
        )
        finish()
    }

    fun showProgressFragment(msg: String?) {
        supportFragmentManager.let { fm ->
            val tag = "frg_pgr"
            // Any existing progress fragment is removed first, so at most one fragment holds this
            // tag.
            fm.findFragmentByTag(tag)?.also {
                fm.beginTransaction().remove(it).commitAllowingStateLoss()
            }

            val fragment: Fragment = ProgressFragment()
            fragment.arguments = Bundle().apply {
                putString("msg", msg ?: getString(LibStrings.progressDefaultMessage))
                putBoolean("lck_or", true)
            }

            // commitAllowingStateLoss keeps this from throwing if the state has already been
            // saved; the fragment may then be lost on recreation.
            fm.beginTransaction()
                .add(ViewIds.progressContainer, fragment, tag)
                .commitAllowingStateLoss()
        }
    }

    override fun hasOverlay(layerInfo: LayerInfos.LayerInfo, overlayId: Int): Boolean {
        // Returning false leaves the selection to mapState. Returning true only means loading has
        // started; the layer is applied later, and only if it loaded with no recorded errors.
        if (mapState.interceptLayerSelection(this, layerInfo) == true) {
            return false
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val errorHandler = ErrorHandler()
                val item = withContext(Dispatchers.IO) {
                    loadLayer(this@MapActivity, layerInfo, errorHandler)
                }
                if (item != null) {
                    if (!errorHandler.hasErrors()) {
                        applyLayer(item)
                    }
                }
                // Errors are reported even when no layer was loaded.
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
        mapView.setBaseScale(baseScale)

        updateZoomLabels(baseScale, mapView.overZoomStep)
    }

    fun showSearchResults(searchResults: List<*>) {
        // An empty list returns before any coroutine or start notification.
        if (searchResults.isEmpty()) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {

            //init loading
            onStartNotify()
            // loadSearchCenter fills this holder on the background thread; it is read only after
            // withContext returns.
            val place = Ref.ObjectRef<PlaceResult>()
            val zoomNcenter: CenterZoom? = withContext(Dispatchers.Default) {
                loadSearchCenter(searchResults, this@MapActivity, place)
            }
            // Skips all view work if the activity was finished while the search center was
            // loading.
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

        // Any result other than RESULT_OK is dropped here, after the superclass has already seen
        // it, so neither the wizard nor the generic handler ever receives cancelled results.
        if (resultCode != RESULT_OK) return

        if (requestCode == 2315) {
            resetTiledOverlay()
            return
        }

        // The wizard handler goes first and claims the result when it returns true; only unclaimed
        // codes reach ResultHandler.
        val routeFromWizard = WizardResultHandler.handleActivityResult(this, requestCode, resultCode, data)
        if (routeFromWizard) return

        ResultHandler.handleActivityResult(this, requestCode, resultCode, data)
    }

    protected open fun setDatafieldsShown(shown: Boolean) {
        val oobState = resources.getBoolean(LibBools.largeLayout)

        if (shown) {
            datafieldContainer?.show()
        } else {
            datafieldContainer?.hide()
        }

        // On large layouts the scalebar is not refreshed when the datafields are shown or hidden.
        if (!oobState) {
            updateScalebar()
        }
    }


}
