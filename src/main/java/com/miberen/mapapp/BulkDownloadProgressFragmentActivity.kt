/*
 * Runs one bulk tile download and shows its progress. onCreate takes one of three paths: a new
 * download passed in the intent is written to the cache-map database on an IO coroutine; a stored
 * row is reloaded by id together with its layer; or, with neither and no saved state, a
 * BulkDownloadFragment is shown directly. The first two paths end by creating a TileDownloader
 * with this activity as its listener. When it calls showDownloadFragment, a task is built from
 * startInfo or loadedInfo, using mapLayer and downloadId set by the loading path, and the tagged
 * fragment is added once the controller accepts it. Back asks for confirmation before cancelling
 * an unfinished download.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.miberen.mapapp.CoordFormatFactory as CoordinateFormatterFactory
import android.view.KeyEvent
import android.widget.Toast
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.routes.CacheMapDatabase
import app.routes.CacheMapDatabase.CMI
import app.routes.RouteStore
import app.routes.AppDatabase.TrackDatabaseFactory
import app.util.BusyIndicator
import app.util.Downloader
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.waypoint.ui.MessageDialog
import cachemap.AbstractCacheTask
import cachemap.CacheMapAreaTask
import cachemap.CacheMapType
import cachemap.TrackRouteCacheTask
import com.miberen.mapapp.lrt.TileDownloader
import geo.BoundingBox
import geo.GeoPoint
import location.search.NominatimReverseGeocoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.AppStrings

/**
 * Activity to show the progress of a single download.
 *
 */
class BulkDownloadProgressFragmentActivity : AppCompatActivity(),
    TileDownloader.CacheMapTaskListener, MessageDialog.DialogListener {

    /**
     * Used only by lookupPlaceName to fetch the reverse-geocoding response.
     */
    private val httpClient = Downloader()

    /**
     * Builds the cache task matching the type of the given row.
     *
     * @return the task or `null` if no map layer is set.
     */
    private fun buildTask(cachedMapInfo: CMI): AbstractCacheTask? {
        // Without a layer no task is built, so showDownloadFragment starts nothing.
        val layer = mapLayer ?: return null

        // Only the exact types "track" and "route" get a path-following task; any other type,
        // including null, is cached as an area.
        return if (cachedMapInfo.type == "track" || cachedMapInfo.type == "route") {
            val cmtType = if (cachedMapInfo.type == "track") CacheMapType.Track else CacheMapType.Route
            TrackRouteCacheTask(
                this,
                cmtType,
                layer.timestamp,
                cachedMapInfo.minZoom,
                cachedMapInfo.maxZoom,
                cachedMapInfo.scale,
                cachedMapInfo.itemId,
                downloadId,
                getAlongPathRadius()
            )
        } else {
            // Area tasks need the row's bounding box, and the !! throws if it is null.
            CacheMapAreaTask(
                this,
                layer,
                cachedMapInfo.bbox!!,
                cachedMapInfo.minZoom,
                cachedMapInfo.maxZoom,
                cachedMapInfo.scale,
                downloadId
            )
        }
    }

    /**
     * Looks up a human readable place name for the given point via reverse geocoding.
     * <p>Returns `null` if the lookup fails or yields nothing.</p>
     *
     * @param point the center of the downloaded area.
     *
     * @return the place name or `null`.
     */
    private fun lookupPlaceName(point: GeoPoint): String? {
        return try {
            // Builds the reverse-lookup URL for the point and fetches it; an empty body makes the
            // whole result null.
            NominatimReverseGeocoder(this).buildReverseUrl(point.lat, point.lon).let { apiCall ->
                httpClient.fetchString(apiCall).getBody()?.let { addrDetails ->
                    val addr = JSONObject(addrDetails)
                    // The name is built only from the county, state, country and continent fields
                    // of the response's "address" object.
                    NominatimReverseGeocoder.joinDistinctAddressParts(
                        addr.getJSONObject("address"),
                        "county",
                        "state",
                        "country",
                        "continent"
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a network error, malformed JSON or a missing "address" object,
            // is logged and turned into null so the caller can fall back to coordinates.
            ErrorLogger.log(e)
            null
        }
    }

    /**
     * Tries to derive a human readable name for a bounding box, falling back to its coordinates.
     *
     * @param bbox the bounding box to name.
     *
     * @return the place name or the formatted center coordinates.
     */
    private fun resolveBboxName(bbox: BoundingBox): String {
        val center = bbox.getCenter()
        // Used as the download's display name. If the lookup gives null, the center is formatted
        // with the user's default coordinate format.
        return lookupPlaceName(center)
            ?: CoordinateFormatterFactory.formatterFromDefaults(this).formatPoint(center)
    }

    /**
     * Reads the radius used when caching along a track or route, defaulting to 1.
     */
    private fun getAlongPathRadius(): Int {
        try {
            // The preference is stored as a string. "3" gives 3, while a non-numeric value such as
            // "abc" throws, is logged, and falls through to 1.
            val radius = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("list_cache_along_path_radius", "1")
            if (radius != null) {
                return radius.toInt()
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return 1
    }

    /**
     * Set by startDownloadById for a download reloaded by id.
     */
    private var loadedInfo: CMI? = null
    /**
     * Set from the intent for a new download. showDownloadFragment checks it before loadedInfo.
     */
    private var startInfo: CMI? = null

    /**
     * Set by addDownload or startDownloadById and read by buildTask; it stays null if creating the
     * layer fails.
     */
    private var mapLayer: TiledMapLayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startInfo = intent.getParcelableExtra<CMI>("toStart_blDlInfo")
        val toRestartId = intent.getLongExtra("toRestart_blDlInfoId", -1)
        val info = startInfo
        if (info != null) {
            // The intent survives activity recreation, so removing the extra keeps a recreated
            // activity from inserting the same download again.
            intent.removeExtra("toStart_blDlInfo")
            setContentView(R.layout.simple_progress_container)
            // Database work runs on IO while the busy indicator is shown and hidden on the main
            // thread.
            CoroutineScope(Dispatchers.Main).launch {
                BusyIndicator.setBusy(this@BulkDownloadProgressFragmentActivity, true)
                downloadId = withContext(Dispatchers.IO) {
                    addDownload(this@BulkDownloadProgressFragmentActivity, info)
                }
                BusyIndicator.setBusy(this@BulkDownloadProgressFragmentActivity, false)
                // Stops here if the activity was destroyed during the insert, so no controller is
                // created for it.
                if (isDestroyed) return@launch

                // -1 is addDownload's failure value, covering a missing layer, missing bounding
                // box, missing track or route, or unknown type.
                if (downloadId != -1L) {
                    controller = TileDownloader(
                        this@BulkDownloadProgressFragmentActivity,
                        null,
                        this@BulkDownloadProgressFragmentActivity
                    )
                } else {
                    Toast.makeText(this@BulkDownloadProgressFragmentActivity, "blkDlId = $downloadId", Toast.LENGTH_LONG).show()
                }
            }
        } else if (toRestartId != -1L) {
            // Reloads a stored download instead of inserting a new one.
            startDownloadById(toRestartId)
        } else if (savedInstanceState == null) {
            // Only a fresh start without extras adds the fragment here; after recreation the
            // fragment manager restores it.
            val frg = BulkDownloadFragment()
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, frg)
                .commit()
        }
    }

    /**
     * Looks up the given row, restores its [TiledMapLayer] and download id and creates the download controller.
     */
    private fun startDownloadById(id: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            val info = withContext(Dispatchers.IO) {
                val cmapDb = CacheMapDatabase.getInstance(this@BulkDownloadProgressFragmentActivity)
                val cmi = cmapDb.getCacheMapInfo(id)
                if (cmi != null) {
                    // Layer and id are assigned on the IO thread and read after the coroutine
                    // resumes on the main thread.
                    mapLayer = cmapDb.createLayer(this@BulkDownloadProgressFragmentActivity, cmi)
                    downloadId = cmi.id
                }
                cmi
            }
            if (isDestroyed) return@launch
            // A null row means the id no longer exists, so no controller is created.
            if (info != null) {
                loadedInfo = info

                controller = TileDownloader(
                    this@BulkDownloadProgressFragmentActivity,
                    null,
                    this@BulkDownloadProgressFragmentActivity
                )
            } else {
                Toast.makeText(this@BulkDownloadProgressFragmentActivity, AppStrings.download_not_found, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Adds the download to cache map db.
     *
     * NOTE: Is supposed to be called from a background thread!
     *
     * @param ctx the context
     * @param cacheMapInfo the cache map info with the needed data
     * @return the id of the new download
     */
    @WorkerThread
    private fun addDownload(ctx: Context, cacheMapInfo: CMI): Long {
        val cmapDb = CacheMapDatabase.getInstance(ctx)
        // A row without a type is stored as an area download.
        val type = cacheMapInfo.type ?: "bbox"
        val layer = cmapDb.createLayer(ctx, cacheMapInfo) ?: return -1
        mapLayer = layer
        // Every type needs a bounding box. Note that mapLayer is already set before this check can
        // return -1.
        val bbox = cacheMapInfo.bbox ?: return -1

        // Returns the id of the new row, with the area's place name, track name or route name as
        // its title.
        return when (type) {
            "bbox" -> cmapDb.createCacheMapInfo(
                ctx,
                "bbox",
                resolveBboxName(bbox),
                null,
                layer.timestamp,
                bbox,
                cacheMapInfo.minZoom,
                cacheMapInfo.maxZoom,
                cacheMapInfo.scale
            )

            "track" -> {
                val tdb = TrackDatabaseFactory.getInstance(ctx)
                // If the track no longer exists, the download is not stored and -1 is returned.
                val track = tdb.getTrack(cacheMapInfo.itemId)
                if (track != null) {
                    cmapDb.createCacheMapInfo(
                        ctx, "track", track.name,
                        null, layer.timestamp, bbox,
                        cacheMapInfo.minZoom,
                        cacheMapInfo.maxZoom,
                        cacheMapInfo.scale,
                        cacheMapInfo.itemId
                    )
                } else -1
            }

            "route" -> {
                // Same as the track case, using the route store and the route's name.
                val rte = RouteStore.getInstance(ctx).getRoute(cacheMapInfo.itemId)
                if (rte != null) {
                    cmapDb.createCacheMapInfo(
                        ctx, "route", rte.name,
                        null, layer.timestamp, bbox,
                        cacheMapInfo.minZoom,
                        cacheMapInfo.maxZoom,
                        cacheMapInfo.scale,
                        cacheMapInfo.itemId
                    )
                } else -1
            }

            else -> -1
        }
    }

    override fun showDownloadFragment() {
        // onCreate fills at most one of the two, so the new-download row wins if both were somehow
        // set.
        val cmt = if (startInfo != null) {
            buildTask(startInfo!!)
        } else if (loadedInfo != null) {
            buildTask(loadedInfo!!)
        } else null

        // The fragment is shown only if a task was built and the controller accepted it; otherwise
        // the current content stays.
        if (cmt != null && controller?.startTask(cmt) == true) {
            val fragmentManager = supportFragmentManager
            val fragment = fragmentManager.findFragmentByTag(BULK_DOWNLOAD_FRAGMENT_NAME)

            // The tag check prevents adding a second fragment if this callback runs again.
            if (fragment == null) {
                val frg = BulkDownloadFragment()
                fragmentManager.beginTransaction().replace(
                    android.R.id.content,
                    frg, BULK_DOWNLOAD_FRAGMENT_NAME
                ).commit()
            }
        }
    }

    override fun onActionPerformed(actionCode: Int) {}
    override fun onActionCancelled(actionCode: Int) {}

    override fun onDestroy() {
        super.onDestroy()
        // Releases the controller with the activity, whether or not the download finished.
        controller?.release()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A finished download closes at once; a running one first asks whether to cancel.
            if (controller?.isFinished() == true) {
                finish()
            } else {
                val msgDlg = MessageDialog()

                val args = Bundle()
                args.putString("msg", getString(AppStrings.cancel_download_question))
                args.putString("bt.pos.txt", getString(R.string.yes))
                args.putString("bt.neg.txt", getString(R.string.no))
                // Action code handed to the dialog; the listener methods here do not check it.
                args.putInt("action", 45654)
                msgDlg.arguments = args
                FragmentNavigator.showDialog(this, msgDlg)
            }
            // Consuming the key stops the default back handling from finishing the activity before
            // the user answers.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActionDismissed(actionCode: Int, returnData: Intent?) {
        // Dismissing the dialog closes the activity without cancelling the runner.
        finish()
    }

    override fun onActionAccepted(actionCode: Int, returnData: Intent?) {
        // Accepting cancels the controller's running download before closing.
        controller?.getRunner()?.cancel()
        finish()
    }

    companion object {
        /**
         * Tag used by showDownloadFragment to find an already added progress fragment.
         */
        const val BULK_DOWNLOAD_FRAGMENT_NAME = "blk_frg"
    }

    private var controller: TileDownloader? = null
    /**
     * Stays -1 until a row is inserted or loaded; buildTask passes it to both task types.
     */
    private var downloadId = -1L
}
