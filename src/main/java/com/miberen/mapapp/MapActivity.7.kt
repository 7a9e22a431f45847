package com.miberen.mapapp

import app.util.ExceptionMessages
import app.util.FileUtils
import app.util.FragmentNavigator
import app.util.LocationProvider
import app.util.Logger
import app.util.RouteMetrics
import app.util.ShareFiles
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.wizard.WizardLauncher
import geo.GeoPoint
import geo.GeoPoint3
import app.routes.LayerManager
import overlay.FrameOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import dialogs.ActionChooserDialog
import dialogs.DialogCallback
import dialogs.LayerSettingsFragment
import app.waypoint.ui.MessageDialog
import dialogs.ResultDialog
import app.waypoint.ui.RouteActionDialog
import dialogs.SelectionDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.HashMap

abstract class MapActivity : BaseMapActivity(), TileMapViewCallback, MapViewHost,
    MapActions.OnActionListener, MapOptions.OnOptionListener, SharedPreferences.OnSharedPreferenceChangeListener,
    MessageDialog.DialogListener, ResultDialog.OnResultListener, RouteActionDialog.Listener,
    ActionChooserDialog.Listener, SelectionDialog.SelectionListener, DialogCallback, ExportProgressListener,
    TiledMapLayer.TileLoadListener {

    /**
     * Held in the companion, so it is shared by all instances. setActivityCallback replaces any
     * earlier snapshot.
     */
    companion object {
        private var callback: LayerSnapshot? = null

        fun setActivityCallback(snapshot: LayerSnapshot) {
            callback = snapshot
        }

    }

    /**
     * A map center together with a zoom level.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private var gestureHandler: MapTouchController? = null
    private lateinit var layerManager: LayerManager

    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var overlayManager: OverlayManager? = null

    private var lastLocation: Location? = null
    private var currentLayerId = 0L
    private var hasPendingLocation = false

    private var bannerShown = false

    // set once the exit hint toast was shown
    private var exitHintShown = false

    private var overlayView: View? = null
    private var infoPanel: View? = null
    private var controlsPanel: View? = null

    private var datafieldHidden = false

    private var lastBearing: Float = 0f

    lateinit var rootView: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls

    private var fadeButton: FadeButton? = null
    private var autoHideEnabled = false
    private var isServiceBound = false
    private var isNavUpdating = false
    private val eventBus = DatafieldKeys()
    private val pendingActions = mutableListOf<GeoPoint3>()

    private var vibrator: Vibrator? = null
    private var statusText: TextView? = null

    private lateinit var viewSwitcher: ViewSwitcher
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val extrasMap = HashMap<String, Any>()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                val handler = gestureHandler
                // Starts action mode only when it is not already active. The search key is
                // consumed either way, even without a gesture handler.
                if (handler != null && !handler.isMapActionActive) {
                    gestureHandler?.startMapActionMode()
                }
                return true
            }

            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }

            // Back is consumed by the first open item in this order: tutorial, left drawer, right
            // drawer, right embedded fragment, other fragments, then map gesture mode. Keep the
            // order, or Back would skip over an open panel.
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
                    // The right fragment slides out to the right, so it gets its own animations
                    // instead of the shared removal below.
                    supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.translate_slide_in_left,
                            R.anim.translate_slide_out_right).remove(fragment).commit()
                    return true
                }

                // One call covers the remaining embedded fragments, dialogs and the layer toggle.
                // A true result ends back handling, so the gesture handler and exit logic are
                // never reached while any of them is open.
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

                // Reached only when nothing else took the press. The first qualifying press shows
                // a hint and the second calls stopTrackingAndExit. exitHintShown is only ever set
                // to true here, so after the hint, every later qualifying press exits.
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

        // Keys other than search, L and back go to handleKeyEvent first. super.onKeyDown runs only
        // when that returns false.
        return handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused activity gets later launch intents here and handles them the same way as the
        // first.
        handleLaunchIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            Menu.FIRST -> {
                initUi()
                return true
            }

            Menu.FIRST + 1 -> {
                refreshTrackingState2()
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
                // The geo: URI scheme puts latitude before longitude.
                val uri = Uri.parse("geo:${lon.latitude},${lon.longitude}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                return true
            }

            Menu.FIRST + 10 -> {
                // Track recording needs a license. Without one, a notice is shown and the item is
                // still consumed.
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
                    // The bitmap matches the view's current size. createBitmap throws for a zero
                    // width or height, for example before layout, and the catch below handles
                    // that.
                    val bm = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
                    mapView.renderTo(bm)
                    val f = File(cacheDir, "render.png")
                    // Each render overwrites render.png in the cache dir. PNG is lossless, so the
                    // quality argument 100 has no effect.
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
                        // Calendar.MONTH is zero-based, so month index 2 becomes 3 in the name.
                        // Month and day are not zero-padded.
                        val txtLogFile = ShareFiles.createFile(this, "atlsend-${current[Calendar.YEAR]}-${current[Calendar.MONTH] + 1}-${current[Calendar.DATE]}.log")
                        FileUtils.copyFile(logFile, txtLogFile)
                        ShareFiles.send(this, txtLogFile, "", logFile.name, "", "text/plain")
                        // The log is cleared only after the copy and send did not throw. On
                        // IOException it is kept.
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
                // The tiled overlay is reset only when the current layer can be used.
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
                // Only a TileOobLayer has tile bounds and zoom limits. For other layers the item
                // is consumed with no effect.
                if (l !is TileOobLayer) {
                    return true
                }
                val fragment = TileOobFragment()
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
                // The request code reuses the item id 21.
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
                    // Draws the layer's tile bounds as a frame placed on top of the other
                    // overlays.
                    mapView.moveOverlayToTop(FrameOverlay(this, srcLayer.tileBounds))
                    mapView.recycle()
                }
                return true
            }

            32 -> {
                try {
                    // getExternalFilesDir returns null when shared storage is unavailable. The
                    // item is then consumed silently.
                    val storageRoot = getExternalFilesDir(null) ?: return true
                    val file = layerManager.getExportFile(storageRoot)
                    Toast.makeText(this, file.absolutePath, Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Logger.logException(e)
                }
                return true
            }

            33 -> {
                // Toggles the right drawer.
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
                // While following a track, the waypoint goes straight to the current location.
                // Otherwise the user picks a point on the map.
                if (isFollowingTrack()) {
                    addWaypointAtCurrentLocation()
                } else {
                    gestureHandler?.startAddWaypointMode()
                }
                return true
            }

            37 -> {
                WizardLauncher.start(this)
                return true
            }

            38 -> {
                FragmentNavigator.show(this, OptionsDialogFragment())
                return true
            }

            39 -> {
                gestureHandler?.startRouteSessionForId()
                return true
            }

            42 -> {
                try {
                    // trackingService is read once, so the null check and the call use the same
                    // reference.
                    val binder = trackingService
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
                // -1 means no tiled layer is set.
                args.putLong("tc_id", mapView.tiledMapLayer?.timestamp ?: -1L)
                layerSettingsFragment.arguments = args
                FragmentNavigator.show(this, layerSettingsFragment)
                return true
            }

            44 -> {
                val fragmentManager = supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag("frag_44")
                // Toggles MapOptionsFragment: removes it if it is shown, otherwise adds it under
                // the tag that the lookup uses.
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
                // The print file is produced on the IO dispatcher. Sharing starts back on Main.
                CoroutineScope(Dispatchers.Main).launch {
                    val f = withContext(Dispatchers.IO) {
                        getPrintFile()
                    }
                    // A blank file name falls back to the default share name. Any other name is
                    // trimmed first.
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
                // Nullable cast. It gives null when there is no overlay manager or no overlay 12,
                // but any other overlay type stored under 12 throws.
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

            // Starts navigation on route overlay 10 only if all of these hold: a last known
            // location exists, the overlay is in mode 1, it holds exactly one route, and that
            // route's first point is within 1000.0 of the location by RouteMetrics.distance. If
            // any check fails, the item falls through to super.
            160914 -> {
                if (overlayManager?.hasOverlay(10) == true) {
                    val location = LocationProvider.getLastKnownLocation(this)
                    if (location != null) {
                        // Non-null cast. If overlay 10 is not a P2PRouteOverlay, this throws
                        // instead of skipping.
                        val rl = overlayManager?.getOverlay(10) as P2PRouteOverlay
                        if (rl.mode == 1) {
                            val ids = rl.routeIds
                            if (ids.size == 1) {
                                val routeId = ids.first()
                                val first = getTrackStore().getFirstRoutePoint(routeId)
                                if (first != null && RouteMetrics.distance(GeoPoint.fromLocation(location), first) <= 1000.0) {
                                    trackingService?.navigateTo(routeId)
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        // Ids not matched above, and the failed 160914 case, go to the base class.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only onAvailable calls recycle after changing the offline flag. Losing the network just sets
     * the flag.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Connected to network (activate map)
            mapView.setOffline(false)
            mapView.recycle()
        }

        override fun onLost(network: Network) {
            // Lost connection (set map offline)
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            // No Internet (set map offline)
            mapView.setOffline(true)
        }
    }

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }
}
