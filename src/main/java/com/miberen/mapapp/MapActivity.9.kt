package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.SMZoomControls
import fragments.ActionDialog
import fragments.ChoiceListener
import fragments.DataDialog
import app.waypoint.ui.MessageDialog
import app.waypoint.ui.RouteActionDialog
import fragments.SelectionDialog
import fragments.WaypointFoldersFragment
import geo.BoundingBox
import geo.GeoPoint3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.LayerManager
import app.util.FragmentNavigator
import app.util.Logger
import app.util.PrefsUtils as PreferenceUtils
import map.waypoint.WaypointOverlay

abstract class MapActivity : TrackingActivity(),
        TileMapViewCallback,
        MapViewHost,
        FlingDetector.FlingGestureListener,
        MapStateObserver.MapStateListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        MessageDialog.DialogListener,
        DataDialog.DataListener,
        RouteActionDialog.Listener,
        ActionDialog.ActionListener,
        SelectionDialog.SelectionListener,
        ChoiceListener,
        ExportProgressListener,
        TiledMapLayer.TileLoadListener {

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
             * The title is built from a string resource with the layer name filled in.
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

        /**
         * Fields are written in the same order the Parcel constructor reads them back; reordering
         * either side breaks restoring a snapshot.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            // The flag is stored as a byte 1 or 0, and the reader treats any value above zero as
            // enabled.
            dest.writeByte((if (enabled) 1 else 0).toByte())
            dest.writeString(layerName)
            dest.writeString(layerTitle)
            layerSource?.let { dest.writeParcelable(it, flags) }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Keeps the map's offline flag in step with connectivity; on regained network the view is
     * recycled so tiles can be fetched again.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            mapView.recycle()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    private var viewSwitcher: ViewSwitcher? = null
    private var bannerShown = false

    lateinit var toolbar: Toolbar
    private var navigationDrawerFragment: NavigationDrawerFragment? = null
    private var mapLegendFragment: MapLegendFragment? = null

    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls

    private var pendingAction: Runnable? = null
    private var datafieldHidden = false
    private var currentLayerId = 0L
    private lateinit var layerManager: LayerManager
    protected var overlayManager: OverlayManager? = null
    private var mapReady = false
    private var isServiceBound = false
    private lateinit var fadeButton: FadeButton
    private var autoHideEnabled = false
    private val eventBus = DatafieldKeys()
    private val rectF = RectF()

    private val pendingActions = ArrayList<Runnable>()

    private var hasPendingLocation = false

    override fun onMapViewReady(view: MapView) {
        if (!hasPendingLocation) {
            // silently load the most recently used overlay, if available
            val prefs = defaultPreferences
            val olArr = PreferenceUtils.getLongList(prefs, "map.tiledoverlays.ids")
            if (olArr.isNotEmpty()) {
                // Only the last id in the stored list is restored as the tiled overlay; a load
                // error or null result shows the log instead of applying it.
                val id = olArr.last()
                val msgLog = MessageLog()
                val overlay = layerManager.loadLayer(this, id, msgLog)
                if (msgLog.hasErrors() || overlay == null) {
                    Logger.w(msgLog.report)
                    Toast.makeText(this, msgLog.report, Toast.LENGTH_SHORT).show()
                } else {
                    mapView.tiledOverlay = overlay
                    updateOverlayOpacityUi(overlay)
                }
            }

            // Waypoints load on the IO dispatcher and are applied on the main thread, where the
            // overlay and view are touched.
            CoroutineScope(Dispatchers.Main).launch {
                val waypts = withContext(Dispatchers.IO) {
                    LoadListContinuation(this@MapActivity)
                }
                if (waypts.isNotEmpty()) {
                    // The overlay stored under id 2 must be a WaypointOverlay or null; any other
                    // type throws ClassCastException.
                    val wpOl = overlayManager?.getOverlay(2) as WaypointOverlay?
                    wpOl?.setWaypoints(waypts)
                    mapView.recycle()
                }
            }
        }

        // Actions queued before the map was ready run once here, then the list is emptied so they
        // never run twice.
        for (pendingAction in pendingActions) {
            pendingAction.run()
        }
        pendingActions.clear()

        val prefs1 = defaultPreferences
        if (prefs1.getBoolean("cb_scale", true)) {
            updateScalebarLayer()
        }

        if (prefs1.getBoolean("cb_gridoverlay_enabled", false)) {
            overlayManager?.getOverlay(12)
        }

        val visOverlays =
            PreferenceUtils.getIntList(defaultPreferences, "map.vis.overlays.ids")
        if (visOverlays.isNotEmpty()) {
            for (oid in visOverlays) {
                // Ids without a matching overlay are skipped.
                val ol = overlayManager?.getOverlay(oid.toInt()) ?: continue
                ol.setVisible(true)
            }
        }

        if (mapView.isScaleEnabled) {
            val baseScale = prefs1.getFloat("map.scale", 1f)
            // A base scale of 1 or less is left unapplied.
            if (baseScale > 1f) {
                applyBaseScale(baseScale)
            }
        }

        // Centering on the current location is skipped while a banner is shown or the map state is
        // not ready.
        if (!bannerShown && mapState.isReady()) {
            centerOnCurrentLocation()
        }

        updateZoomControls(mapView.zoomLevel)
        // Zoom labels are only updated when the view is over-zoomed.
        if (mapView.overZoomStep > 0) {
            updateZoomLabels(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegendFragment?.refresh()
        }

        val tutVersion = prefs1.getInt("pres.tut.version", 0)
        // A stored version of 0, the default, means the tutorial was never shown; it starts 1.5 s
        // later via the map container.
        if (tutVersion < Tutorial.currentVersion()) {
            mapContainer.postDelayed({ runSetMode(this@MapActivity, tutVersion) }, 1500L)
        }
        // Set only after queued actions and restored layers are applied, before the delayed
        // centering is scheduled.
        mapReady = true
        scheduleDelayedCenter()
    }

    fun showWaypointFolders(wpId: Long) {
        val wpFoldersF = WaypointFoldersFragment()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        args.putLong("wpId", wpId)
        wpFoldersF.arguments = args

        FragmentNavigator.replace(this, wpFoldersF)
    }

    /**
     * A single map view serves every anchor index.
     */
    override fun getMapView(anchorIndex: Int): ScreenTileMapView2 {
        return mapView
    }

    fun openHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    /**
     * Only the fallback error is handled. For the base layer the view is disposed; for the current
     * tiled overlay it is recycled; errors from any other layer are ignored.
     */
    override fun onError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadListener.ErrorType, message: String?) {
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

    /**
     * The same layer id is returned for every anchor index.
     */
    override fun getTiledOverlayId(anchorIndex: Int): Long {
        return currentLayerId
    }

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    fun openOptions() {
        startActivity(Intent(this, V11OptionsActivity::class.java))
    }

    companion object {
        fun dispatch(b: LayerSnapshot) {
            setActivityCallback(b)
        }
    }

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    abstract fun refreshUi()

    /**
     * Subclasses need to hook up their map container with this method.
     */
    protected abstract fun setupMapContainer(mc: RelativeLayout)

}
