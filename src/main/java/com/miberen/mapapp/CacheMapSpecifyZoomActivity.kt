/*
 * Lets the user choose a zoom range on a two-thumb seekbar before downloading map tiles for a
 * bounding box, a route or a track, and shows the tile count, the space needed and the free space
 * for that range. onCreate reads the intent extras, sets up the map fragment and the views, and
 * loads route or track points in the background. Each finished drag recounts tiles off the main
 * thread and enables or disables Download. Download checks the connection, builds a DownloadInfo
 * with the range and a bounding box, and hands it to the progress activity. onResume creates the
 * downloader and network monitor, and onPause releases them.
 */
package com.miberen.mapapp

import app.util.StringUtils as SpannedUtils
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.internal.StabilityInferred
import androidx.preference.PreferenceManager
import app.routes.AppDatabase
import app.routes.CacheMapDatabase.CMI as DownloadInfo
import app.routes.LayerManager
import app.routes.RouteStore
import app.util.ActivityUtil
import app.util.BulkDownloader
import app.util.ErrorLogger
import app.util.FileUtils
import app.util.RoutingInstruction
import app.util.UnitFormatter
import cachemap.CacheMapType
import cachemap.TileRangeCalculator
import cachemap.TileSizeEstimator
import com.miberen.mapapp.lrt.TileDownloader
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import app.waypoint.ui.MessageDialog
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import res.DimenRes

/**
 * Lets the user specify the zoom levels to download for a bounding box, a route or a track.
 */
@StabilityInferred(parameters = 0)
class CacheMapSpecifyZoomActivity : BaseActivity(),
    TileDownloader.BulkDownloadHandlerTool, RoutingInstruction.Listener, MessageDialog.DialogListener {

    companion object

    /**
     * Assigned in onCreate but not read in this class; the space check uses freeSpace instead.
     */
    private var downloadBytesTotal: Long = 0
    private var downloadBytesAvailable: Long = 0
    /**
     * Recreated in every onResume and released in onPause, so it is null until the first resume.
     */
    private var tileDownloader: TileDownloader? = null
    private var networkMonitor: RoutingInstruction? = null
    /**
     * Read from the "trimBBoxState" extra and passed back unchanged to the main activity by
     * openDownloadMap.
     */
    private var trimBBox: RectF? = null
    /**
     * Free bytes in the cache root, read in onCreate only when a base layer exists; otherwise it
     * stays 0, so any non-zero need fails the space check.
     */
    private var freeSpace: Long = 0L
    /**
     * Stays null until the background point load in onCreate finishes; until then updateRouteInfo
     * returns early and updateZoomInfo only sets the description.
     */
    private var trackOrRoute: TileRangeCalculator? = null
    /**
     * -1 when the intent has no "trackOrRouteId" extra.
     */
    private var trackOrRouteId: Long = -1L
    /**
     * Flag that indicates if the required download size will fit into the available
     * size on the file system.
     */
    private var enoughSpace = true

    /**
     * The type of map specified by the bundle passed to this instance.
     * @see CacheMapType
     */
    private var mapType: CacheMapType = CacheMapType.BBox

    /**
     * Created on first use, which in onCreate is setProjection when the base layer has a
     * projection; the same instance counts tiles for every BBox update.
     */
    private val downloaderLazy: BulkDownloader by lazy {
        BulkDownloader()
    }

    /**
     * These views are assigned in onCreate and read later by onResume and the seekbar callbacks,
     * so they must not be touched before setContentView.
     */
    private lateinit var description: TextView
    private lateinit var seekBar: SegmentsSeekbar
    private lateinit var lavTileCount: InlineLabelAndValueView
    private lateinit var lavSpaceNeeded: InlineLabelAndValueView
    private lateinit var lavFreeSpace: InlineLabelAndValueView
    private lateinit var lavNetwork: InlineLabelAndValueView
    private lateinit var cbOverwrite: CheckBox
    private lateinit var rbBaseLayer: RadioButton
    private lateinit var rbTiledOverlay: RadioButton
    private lateinit var cancelButton: Button
    private lateinit var downloadButton: Button
    private lateinit var mapViewFragment: AnimatedMapViewFragment
    private var baseLayer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null
    /**
     * The currently used tile cache.
     */
    private var selectedLayer: TiledMapLayer? = null
    private var bbox: BoundingBox? = null
    /**
     * Copied from the "baseScale" extra into the DownloadInfo without change.
     */
    private var baseScale: Float = 0f
    /**
     * The zoom from the "zoomStart" extra, used to pick the initial map zoom and, in onResume, the
     * initial high value.
     */
    private var zoomStart: Int = 0
    /**
     * Set in onResume and again when a drag ends.
     */
    private var maxZoom: Int = 0
    private lateinit var cacheFile: File

    /**
     * Kick off the download in a coroutine.
     */
    private fun startDownload() {
        // Without a selected layer nothing is downloaded.
        val dlLayer = selectedLayer ?: return

        // A null downloader (before the first onResume) gives null, not false, so the download
        // goes ahead; only an explicit false shows the toast and opens the cached maps list.
        if (tileDownloader?.canStartDownload() == false) {
            Toast.makeText(this, AppResourceIdsE.cacheDownloadUnavailable, Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val intent = Intent(this@CacheMapSpecifyZoomActivity, BulkDownloadProgressFragmentActivity::class.java)
                val b = DownloadInfo.Builder()
                b.setStartZoom(getSeekLowValue())
                b.setEndZoom(seekBar.getValueHigh())
                b.setBaseScale(baseScale)
                // The layer is identified by timestamp, the same value the map fragment
                // receives as "layerId".
                b.setLayerId(dlLayer.timestamp)
                b.setPersistHint(dlLayer.persistHint)

                // The bbox is resolved on the Default dispatcher because tracks and routes are
                // read from their stores. A track uses its points, a route prefers its contour and
                // falls back to its route points, and a plain bbox uses the stored one.
                val bboxOut = withContext(Dispatchers.Default) {
                    when (mapType) {
                        CacheMapType.Track -> {
                            b.setTrackOrRouteId(trackOrRouteId)
                            b.setType("track")
                            AppDatabase.TrackDatabaseFactory.getInstance(this@CacheMapSpecifyZoomActivity).getTrackPoints(trackOrRouteId)?.let {
                                BoundingBox.fromPoints(it)
                            }
                        }

                        CacheMapType.Route -> {
                            b.setTrackOrRouteId(trackOrRouteId)
                            b.setType("route")
                            val rs = RouteStore.getInstance(this@CacheMapSpecifyZoomActivity)
                            val points = rs.getContour(trackOrRouteId) ?: rs.getRoutePoints(trackOrRouteId)
                            points?.let {
                                BoundingBox.fromPoints(it)
                            }
                        }

                        else -> {
                            b.setType("bbox")
                            bbox
                        }
                    }
                }

                // Only with a bbox is the progress activity started and this one finished;
                // otherwise a toast is shown and the user stays here to try again.
                if (bboxOut != null) {
                    b.setBBox(bboxOut)
                    // The whole builder goes into the intent under "toStart_blDlInfo".
                    intent.putExtra("toStart_blDlInfo", b)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@CacheMapSpecifyZoomActivity, "Could not determine a bbox !!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun getSeekLowValue(): Int = seekBar.getValueLow()

    /**
     * If this activity was started from the 'normal' bulk download, open the download map as a
     * simple 'home' action, otherwise just finish this activity.
     */
    private fun openDownloadMap() {
        // Only the plain bbox flow goes back to the main activity with a view action; route and
        // track flows just close.
        if (mapType == CacheMapType.BBox) {
            val ctx = applicationContext
            val intent = Intent(ctx, MapAppSpecificsProvider.getInstance(ctx).getMainActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "bd_am")

            trimBBox?.let {
                intent.putExtra("trimBBoxState", it)
            }

            startActivity(intent)
        } else {
            finish()
        }
    }

    /**
     * Update the seekbar values.
     */
    private fun updateSeekBarRange(layer: TiledMapLayer) {
        // In bbox mode only the limits change and the user's thumbs keep their values. For routes
        // and tracks the thumbs are reset: with tileSize 8 and maxZoomLevel 18 the range becomes
        // 8..17 inside limits 8..18.
        if (mapType == CacheMapType.BBox) {
            seekBar.setMinValue(layer.tileSize)
        } else {
            seekBar.setMinValue(layer.tileSize)
            seekBar.setValueLow(layer.tileSize)
            seekBar.setValueHigh(layer.maxZoomLevel - 1)
        }
        seekBar.setMaxValue(layer.maxZoomLevel)
    }

    /**
     * The layer argument is the overlay captured in onCreate and is not used; the stored baseLayer
     * is applied instead, and only when this button becomes checked.
     */
    private fun onBaseLayerChecked(layer: TiledMapLayer, compoundButton: CompoundButton, isChecked: Boolean) {
        baseLayer?.let {
            if (isChecked) {
                selectedLayer = it
                mapViewFragment.mapView.setTiledMapLayer(it)
                updateSeekBarRange(it)
                seekBar.invalidate()
                applyZoomForMode(getSeekLowValue(), seekBar.getValueHigh())
            }
        }
    }

    /**
     * Reacts only to the newly checked button. The range and tile info are recomputed for the
     * overlay, but the space estimate still uses the base layer's maxCacheBytes.
     */
    private fun onOverlayLayerChecked(layer: TiledMapLayer, compoundButton: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            selectedLayer = layer
            mapViewFragment.mapView.setTiledMapLayer(layer)
            updateSeekBarRange(layer)
            seekBar.invalidate()
            applyZoomForMode(getSeekLowValue(), seekBar.getValueHigh())
        }
    }

    /**
     * The 'Cancel' button was clicked on.
     */
    private fun onCancelClicked(view: View) {
        finish()
    }

    /**
     * The 'Download' button was clicked on.
     */
    private fun onDownloadClicked(view: View) {
        selectedLayer?.let {
            // NonDownloadableLayer layers are ignored. The 54546 action code is passed to the
            // connection check, and onDialogResult listens for the same code, so a confirmed
            // dialog can start the download later.
            if (it !is NonDownloadableLayer && RoutingInstruction.checkConnection(this, -1L, 54546)) {
                startDownload()
            }
        }
    }

    /**
     * Called while a thumb moves, so it only updates the text and animates the map. Bbox mode
     * zooms in place, and route mode centers on the route's start position, which is available
     * only after the points are loaded.
     */
    private fun updateZoomInfo(startZoom: Int, endZoom: Int, zoomTo: Int) {
        if (mapType == CacheMapType.BBox) {
            description.text = SpannedUtils.toSpanned(getString(AppResourceIdsE.bboxZoomDescription, startZoom, endZoom))
            mapViewFragment.animateZoom(zoomTo, 1f)
        } else {
            description.text = SpannedUtils.toSpanned(getString(AppResourceIdsE.routeZoomDescription, startZoom, endZoom))
            trackOrRoute?.let { calc ->
                calc.getStartPos()?.let { startPos ->
                    mapViewFragment.animateToCenterZoom(zoomTo, startPos)
                }
            }
        }
    }

    /**
     * Re-apply the settings for a given zoom level.
     * In case of a downloadable route or track the processing is different than
     * when we download a bounding box.
     */
    private fun applyZoomForMode(startZoom: Int, toZoom: Int) {
        when (mapType) {
            CacheMapType.Route, CacheMapType.Track -> updateRouteInfo(startZoom, toZoom)
            else -> updateDownloadInfo(startZoom, toZoom)
        }
    }

    /**
     * Re-apply the settings for a given zoom level on 'normal' BBox download.
     */
    private fun updateDownloadInfo(startZoom: Int, endZoom: Int) {
        // No bbox means no count, and the controls keep their current state.
        val bbox = this.bbox ?: return

        // Clears any earlier cancel so the new count can run; the flag is set again below if the
        // activity is gone when the count returns.
        downloaderLazy.setCancelled(false)

        // The seekbar and Download stay disabled while counting so a second range can't be picked
        // or downloaded before the first count is shown.
        seekBar.setEnabled(false)
        ActivityUtil.setViewEnabled(downloadButton, false)
        description.text = SpannedUtils.toSpanned(getString(AppResourceIdsE.bboxZoomDescription, startZoom, endZoom))

        CoroutineScope(Dispatchers.Main).launch {
            val ctx = this@CacheMapSpecifyZoomActivity
            // Counting can be slow for wide ranges, so it runs on the Default dispatcher and the
            // UI is updated back on Main.
            val tc = withContext(Dispatchers.Default) {
                downloaderLazy.countTiles(bbox, startZoom, endZoom)
            }
            // The activity may have been finished during the count; its views are then left alone.
            if (ActivityUtil.isActivityAlive(ctx)) {
                val appCtx = ctx.applicationContext
                seekBar.setEnabled(true)
                ActivityUtil.setViewEnabled(downloadButton, true)
                lavTileCount.setValueText(String.format("%,d", tc))
                // Space needed is tile count times the base layer's maxCacheBytes, or 0 with no
                // base layer. Example: 1,200 tiles × 20,000 bytes = 24,000,000 bytes, which is
                // compared with freeSpace.
                val spaceNeeded = tc * (baseLayer?.maxCacheBytes?.toLong() ?: 0L)
                lavSpaceNeeded.setValueText(UnitFormatter.formatByteSize(appCtx, spaceNeeded))
                enoughSpace = spaceNeeded <= freeSpace
                lavSpaceNeeded.setWarning(!enoughSpace)

                // Overrides the enable just above: Download stays usable only when the estimate
                // fits.
                downloadButton.setEnabled(enoughSpace)
                ctx.invalidateOptionsMenu()
            } else {
                downloaderLazy.setCancelled(true)
            }
        }
    }

    private fun updateRouteInfo(startZoom: Int, endZoom: Int) {
        // Returns while the route or track points are still loading; onCreate calls this again
        // once they are ready.
        val routePointsCalc = this.trackOrRoute ?: return

        seekBar.setEnabled(false)
        ActivityUtil.setViewEnabled(downloadButton, false)
        description.text = SpannedUtils.toSpanned(getString(AppResourceIdsE.routeZoomDescription, startZoom, endZoom))

        CoroutineScope(Dispatchers.Main).launch {
            val ctx = this@CacheMapSpecifyZoomActivity
            val tc = withContext(Dispatchers.Default) {
                // The route count uses the TileRangeCalculator built from the loaded points
                // instead of the bbox downloader.
                routePointsCalc.getTileCount(startZoom, endZoom, 1)
            }

            // Same UI update as the bbox case, but nothing is cancelled when the activity is gone.
            if (ActivityUtil.isActivityAlive(ctx)) {
                val appCtx = ctx.applicationContext
                seekBar.setEnabled(true)
                ActivityUtil.setViewEnabled(downloadButton, true)
                lavTileCount.setValueText(String.format("%,d", tc))
                val spaceNeeded = tc * (baseLayer?.maxCacheBytes?.toLong() ?: 0L)
                lavSpaceNeeded.setValueText(UnitFormatter.formatByteSize(appCtx, spaceNeeded))
                enoughSpace = spaceNeeded <= freeSpace
                lavSpaceNeeded.setWarning(!enoughSpace)

                downloadButton.setEnabled(enoughSpace)
                ctx.invalidateOptionsMenu()
            }
        }
    }

    override fun onTaskStatus(actionCode: Int) {}

    /**
     * Refreshes the label only while an application context exists.
     */
    override fun updateNetworkLabel() {
        applicationContext?.let { ctx ->
            lavNetwork.setValueText(networkMonitor?.getNetworkLabel(ctx))
        }
    }

    override fun onTaskProgress(actionCode: Int) {}

    override fun onDownloadFinished() {}

    /**
     * Replaces the label with a fixed string.
     */
    override fun onNetworkUnavailable() {
        lavNetwork.setValueText(AppStrings.networkUnavailable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each extra is optional. Without extras, the defaults stay: BBox type, no layers, no bbox
        // and zoom 0.
        val extras = intent.extras
        if (extras != null) {
            val layerManager = LayerManager.getInstance(this)

            if (extras.containsKey("cacheMapType")) {
                // The int is an ordinal into CacheMapType.entries; an index out of range throws.
                mapType = CacheMapType.entries.toTypedArray()[extras.getInt("cacheMapType")]
            }

            if (extras.containsKey("trackOrRouteId")) {
                trackOrRouteId = extras.getLong("trackOrRouteId")
            }

            if (extras.containsKey("tcId")) {
                // Layers are looked up by id through the LayerManager; an unknown id leaves the
                // layer null.
                val baseLayer = layerManager.getTiledMapLayer(this, extras.getLong("tcId"))
                baseLayer?.projection?.let { projection ->
                    downloaderLazy.setProjection(projection)
                }
                this.baseLayer = baseLayer
            }
            if (extras.containsKey("overlayId")) {
                this.overlayLayer = layerManager.getTiledMapLayer(this, extras.getLong("overlayId"))
            }
            if (extras.containsKey("bboxString")) {
                this.bbox = BoundingBox.fromString(extras.getString("bboxString"))
            }
            if (extras.containsKey("zoomStart")) {
                this.zoomStart = extras.getInt("zoomStart")
            }
            if (extras.containsKey("baseScale")) {
                this.baseScale = extras.getFloat("baseScale")
            }
            trimBBox = extras.getParcelable("trimBBoxState")
        }

        setContentView(AppResourceIdsA.cacheMapSpecifyZoomLayout)
        PreferenceManager.getDefaultSharedPreferences(this)

        // These lookups must follow setContentView, and they fill the lateinit fields used from
        // here on.
        description = findViewById(ResourceIds.description)
        seekBar = findViewById(ResourceIds.seekBar)
        val seekbarIndicatorView: SegmentsSeekbarTouchIndicatorView = findViewById(ResourceIds.seekBarIndicator)
        seekbarIndicatorView.setHintText(getString(AppResourceIdsE.zoomLevelHint))
        seekBar.setIndicatorView(seekbarIndicatorView)
        seekBar.setMode(SegmentsSeekbar.Mode.LowAndHigh)

        lavTileCount = findViewById(ResourceIds.lavTileCount)
        lavSpaceNeeded = findViewById(ResourceIds.lavSpaceNeeded)
        lavFreeSpace = findViewById(ResourceIds.lavFreeSpace)
        lavNetwork = findViewById(ResourceIds.lavNetwork)

        rbBaseLayer = findViewById(ResourceIds.rbBaseLayer)
        rbBaseLayer.isChecked = true
        rbBaseLayer.text = baseLayer?.getLocalizedLabel(this) ?: ""
        rbTiledOverlay = findViewById(ResourceIds.rbTiledOverlay)
        // With an overlay, both radio buttons get listeners; with none, the overlay button is
        // hidden and the base button gets no listener.
        overlayLayer?.let { layer ->
            rbTiledOverlay.text = layer.getLocalizedLabel(this)
            rbBaseLayer.setOnCheckedChangeListener { compoundButton, isChecked -> onBaseLayerChecked(layer, compoundButton, isChecked) }
            rbTiledOverlay.setOnCheckedChangeListener { compoundButton, isChecked -> onOverlayLayerChecked(layer, compoundButton, isChecked) }
        } ?: kotlin.run {
            rbTiledOverlay.visibility = View.GONE
        }

        cbOverwrite = findViewById(ResourceIds.cbOverwrite)
        // The overwrite option is hidden in this screen.
        cbOverwrite.visibility = View.GONE

        cancelButton = findViewById(ResourceIds.cancelButton)
        downloadButton = findViewById(ResourceIds.downloadButton)

        /**
         * Setup the map.
         */
        mapViewFragment = if (savedInstanceState == null) {
            // A new map fragment is added only on first creation. After a restore, the one the
            // fragment manager restored under "map_frag" is reused, and the cast throws if it is
            // missing.
            val mapFrag = AnimatedMapViewFragment()
            val state = Bundle()
            baseLayer?.let { layer ->
                state.putLong("layerId", layer.timestamp)
            }
            // The initial zoom window brackets zoomStart. With tileSize 8, zoomStart 12 and
            // maxZoomLevel 18, zoomStart becomes max(8.0, 11.0) = 11.0 and zoomEnd becomes min(13,
            // 18) = 13.
            val zStart = maxOf(baseLayer?.tileSize?.toDouble() ?: 0.0, (zoomStart - 1).toDouble())
            state.putDouble("zoomStart", zStart)
            val zEnd = minOf(zoomStart + 1, baseLayer?.maxZoomLevel ?: 0)
            state.putDouble("zoomEnd", zEnd.toDouble())

            bbox?.getCenter()?.let { startPos ->
                state.putParcelable("startPos", startPos)
            }
            // The corner radius is passed in pixels, since getDimension converts the dimension
            // resource.
            state.putFloat("rcradius", resources.getDimension(DimenRes.roundCornerRadius))

            mapFrag.arguments = state
            supportFragmentManager.beginTransaction()
                .add(ResourceIds.mapContainer, mapFrag, "map_frag")
                .commit()
            mapFrag
        } else {
            supportFragmentManager.findFragmentByTag("map_frag") as AnimatedMapViewFragment
        }

        // The map is fitted to the bbox at once, but route and track points are loaded on IO
        // first.
        when (mapType) {
            CacheMapType.BBox -> {
                bbox?.let {
                    mapViewFragment.fitBBoxMasked(it)
                }
            }

            CacheMapType.Route, CacheMapType.Track -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val points = withContext(Dispatchers.IO) {
                        val pts = TileSizeEstimator.getTilePoints(this@CacheMapSpecifyZoomActivity, mapType, trackOrRouteId)
                        if (pts != null) {
                            // Assigned on the IO dispatcher before the map is fitted, so the
                            // updateRouteInfo call below sees it.
                            trackOrRoute = TileRangeCalculator(pts)
                        }
                        pts?.map { GeoPoint(it) }
                    }
                    if (points != null) {
                        mapViewFragment.fitRoutePoints(points)
                        // The initial route range matches updateSeekBarRange: from tileSize
                        // up to one below the layer's max zoom level.
                        baseLayer?.let { layer ->
                            updateRouteInfo(layer.tileSize, layer.maxZoomLevel - 1)
                        }
                    }
                }
            }

            else -> {}
        }

        // The listener recounts tiles only when a drag ends; value changes during the drag only
        // move the map and change the text.
        mapViewFragment.setMapLabel(getString(AppResourceIdsE.mapLabel))
        seekBar.setSeekbarChangeListener(object : SegmentsSeekbar.SeekbarChangeListener {
            override fun onSeekEnd() {
                // maxZoom changes only when a drag ends. startDownload() reads both the start
                // and end zoom live from the seekbar.
                maxZoom = seekBar.getValueHigh()
                applyZoomForMode(getSeekLowValue(), maxZoom)
            }

            override fun onHighValueChanged(value: Int) {
                updateZoomInfo(seekBar.getValueLow(), value, value)
            }

            override fun onLowValueChanged(value: Int) {
                updateZoomInfo(value, seekBar.getValueHigh(), value)
            }
        })
        cancelButton.setOnClickListener { view -> onCancelClicked(view) }
        downloadButton.setOnClickListener { view -> onDownloadClicked(view) }

        // Download uses the base layer until a radio button selects another one.
        selectedLayer = baseLayer

        // Free space, the range limits and the free-space label are set only when a base layer
        // exists.
        baseLayer?.let { layer ->
            cacheFile = MapAppUtils.getCacheRootDir(this)
            // Both values are read from the cache root directory.
            downloadBytesTotal = FileUtils.getBlockSize(cacheFile)
            downloadBytesAvailable = FileUtils.getFreeSpace(cacheFile)

            updateSeekBarRange(layer)

            lavTileCount.setValueText("")
            freeSpace = FileUtils.getFreeSpace(cacheFile)
            lavFreeSpace.setValueText(UnitFormatter.formatByteSize(this, freeSpace))
        }

        // Only routes get a suffix on the title; tracks keep the default title.
        if (mapType == CacheMapType.Route) {
            title = getString(AppResourceIdsE.cacheMapTitle) + " (" + getString(AppStrings.route) + ")"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Item id 1 is the id handled in onOptionsItemSelected.
        val mi = menu.add(0, 1, 0, AppStrings.menuOpenLabel)
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                try {
                    // The target activity is named by a string resource and loaded by reflection;
                    // a missing class is logged and the item still counts as handled.
                    val cls = Class.forName(getString(AppResourceIdsE.menuActivityClassName))
                    val intent = Intent(this, cls)
                    startActivity(intent)
                } catch (e: ClassNotFoundException) {
                    ErrorLogger.logError(e)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Paired with onResume, which creates new instances each time.
        tileDownloader?.release()
        networkMonitor?.stop()
    }

    override fun onResume() {
        super.onResume()

        tileDownloader = TileDownloader(this, null, this)
        networkMonitor = RoutingInstruction(this, this)

        lavNetwork.setValueText(networkMonitor?.getNetworkLabel(applicationContext))

        // Sets the first high thumb. Bbox example: zoomStart 12 and maxZoomLevel 18 give min(13,
        // 18) = 13. Route or track: maxZoomLevel 18 gives 17, and no base layer gives 0.
        maxZoom = if (mapType == CacheMapType.BBox) {
            minOf(zoomStart + 1, baseLayer?.maxZoomLevel ?: 0)
        } else {
            (baseLayer?.maxZoomLevel ?: 1) - 1
        }

        // Download is enabled only if the range reaches above zoomStart; in bbox mode this fails
        // when the layer's max zoom is not above zoomStart.
        ActivityUtil.setViewEnabled(downloadButton, maxZoom > zoomStart)

        seekBar.setValueHigh(maxZoom)


        // Only bbox mode recounts here; routes and tracks recount after their points load in
        // onCreate.
        if (mapType == CacheMapType.BBox) {
            applyZoomForMode(getSeekLowValue(), maxZoom)
        }
    }

    override fun refreshNetworkLabel() {
        applicationContext?.let { ctx ->
            lavNetwork.setValueText(networkMonitor?.getNetworkLabel(ctx))
        }
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // 54546 is the action code given to checkConnection in onDownloadClicked, so this resumes
        // the download that the connection dialog paused.
        if (actionCode == 54546) {
            startDownload()
        }
    }

    override fun onOtherResult(actionCode: Int, returnData: Intent?) {}

    /**
     * The home action follows openDownloadMap: the main map for bbox downloads, otherwise this
     * activity just closes.
     */
    override fun onHomeAction() {
        openDownloadMap()
    }
}
