/*
 * Follows one running tile cache download and offers a single toolbar action to stop or restart
 * it. On each resume a TileDownloader is created with the nested progress listener and the
 * fragment itself. When it reports a task, bindTask keeps it if it is an AbstractCacheTask and
 * subscribes the fragment to its per-tile events, which go to the BulkDownloadProgressView.
 * Progress callbacks post to rootView so that widget updates run on the UI thread, and they read
 * counters from the bound task. The state field decides what the menu item shows and does, and
 * each change is followed by invalidateOptionsMenu so that onPrepareOptionsMenu redraws it.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import cachemap.AbstractCacheTask
import cachemap.CacheMapAreaTask
import cachemap.DownloadTask
import com.miberen.mapapp.lrt.DownloadProgressListener
import com.miberen.mapapp.lrt.TileDownloader
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.ProgressValueView
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import com.miberen.mapapp.AppColors
import res.AppStrings
import app.util.ActivityUtil
import app.util.FileUtils
import app.util.Measurement
import app.util.UnitFormatter

/**
 * Shows the progress of a bulk tile download and lets the user stop or restart it.
 */
class BulkDownloadFragment : Fragment(), TileDownloader.DownloadListener, TrackListener {

    /**
     * STOP offers stopping the running task, RESTART offers starting the bound task again, and
     * DISABLED greys the item out until bindTask sets STOP.
     */
    private enum class DownloadState {
        STOP, RESTART, DISABLED
    }

    companion object

    /**
     * Replaced in every onResume and null before the first one, so every use of it is null-safe.
     */
    private var downloadTask: TileDownloader? = null

    private lateinit var rootView: View

    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var tvDetails: TextView

    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel
    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel
    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel
    private lateinit var clNetSpeed: CLabel

    private lateinit var cacheRoot: File

    private var state = DownloadState.STOP
    /**
     * The task last bound by bindTask; while it is null, the counter updates and the restart
     * action do nothing.
     */
    private var task: AbstractCacheTask? = null
    /**
     * True until the first progress update writes the task name and zoom range to tvDetails; later
     * updates leave tvDetails alone.
     */
    private var detailsVisible = true

    private val decimalFormat: DecimalFormat
    private val speedMeter = Measurement()

    init {
        // Locale number format with the grouping separator forced to a dot, so 1234567 prints as
        // "1.234.567"; the symbols getter returns a copy, so the changed copy is assigned back.
        decimalFormat = (NumberFormat.getInstance() as DecimalFormat).apply {
            decimalFormatSymbols = decimalFormatSymbols.also {
                it.groupingSeparator = '.'
            }
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    private val progressListener = object : DownloadProgressListener.BaseDownloadListener() {

        override fun onTaskChanged(task: DownloadTask?) {
            bindTask(task)
        }

        override fun onTaskCompleted(title: String?, details: String?, success: Boolean) {
            activity?.apply {
                if (!ActivityUtil.isAlive(activity)) {
                    return
                }

                // Read once into a local so the posted block below works on the same task even if
                // the field changes before it runs.
                val task = this@BulkDownloadFragment.task ?: return

                // Refreshes the counters; the dial is set to 100 only on success, and otherwise
                // the else branch below sets it from tile counts.
                postProgress(100, 100, success)

                rootView.post {
                    if (!details.isNullOrBlank()) {
                        tvDetails.text = details
                    } else {
                        tvDetails.setText(
                            if (success) StringIds.downloadFinished else StringIds.downloadIncomplete
                        )
                    }

                    // A limit of -1 leaves nothing to restart, so a failed run with it is disabled
                    // too; a failed run with limit 5 gives RESTART.
                    state = if (success || task.limit == -1L) {
                        DownloadState.DISABLED
                    } else {
                        DownloadState.RESTART
                    }
                    invalidateOptionsMenu()

                    if (success) {
                        bulkDownloadProgressView.finished()
                        bulkDownloadProgressView.invalidate()

                        val i = Intent(context, CachedMapsListFragmentActivity::class.java)
                        // The limit is passed as the id of the list entry to select, but only when
                        // it is not -1.
                        if (task.limit != -1L) {
                            i.putExtra("selected_blkDlId", task.limit)
                        }

                        startActivity(i)

                        finish()
                    } else {
                        // Tiles that already existed count as done: 300 loaded plus 100 existing
                        // out of 1000 total gives 40.0.
                        val totalDownloaded = (task.tilesLoaded + task.tilesExisting).toDouble()
                        val done = totalDownloaded / task.totalTiles * 100

                        val dialMeter = dfProgress.valueView as ProgressValueView
                        dialMeter.currentProgress = done
                        dialMeter.invalidate()
                    }
                }

                // Cleared at once, before the posted block runs, so this task sends no further
                // tile events to the fragment.
                task.listener = null
            }
        }
        
        override fun onProgress(title: String?, cur: Long, limit: Long, details: CharSequence?) {
            postProgress(cur, limit)
        }

        // Updates the progress views on the UI thread
        private fun postProgress(cur: Long, limit: Long, drawDial: Boolean = true) {
            rootView.post {
                bulkDownloadProgressView.invalidate()
                
                if (drawDial) {
                    // Converted to Double before dividing so integer division does not truncate:
                    // 250 of 1000 gives 25.0.
                    val done = cur.toDouble() / limit * 100

                    val dialMeter = dfProgress.valueView as ProgressValueView
                    dialMeter.currentProgress = done
                    dialMeter.invalidate()
                }

                // Counters refresh only once a task is bound; before that, only the dial moves.
                task?.also { t ->
                    dfTimeRemain.value = UnitFormatter.formatDuration(
                        t.estimatedTimeLeft, speedMeter
                    )
                    // Two lines, done over total, both using the dot grouping, for example
                    // "1.200\n5.000".
                    dfTilesCount.valueView.text = (t.tilesLoaded + t.tilesExisting).let { done ->
                        "${decimalFormat.format(done)}\n${decimalFormat.format(t.totalTiles)}"
                    }
                    clTilesLoad.valueView.text = t.tilesLoaded.toString()
                    clTilesExisting.valueView.text = t.tilesExisting.toString()
                    clTilesFailed.valueView.text = t.tilesFailed.toString()
                    clBytesLoad.value = UnitFormatter.formatBytes(t.bytesLoaded, speedMeter)
                    clFreeSpace.value = UnitFormatter.formatBytes(FileUtils.getFreeSpace(cacheRoot), speedMeter)
                    clNetSpeed.value = UnitFormatter.formatBitrate(t.bytesPerSecond, speedMeter)

                    if (detailsVisible) {
                        tvDetails.text = "${t.getDisplayName(requireContext())} (${t.minZoom} - ${t.maxZoom})"
                    }
                    detailsVisible = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the only one handled in onOptionsItemSelected and looked up in
        // onPrepareOptionsMenu, which replaces this icon and title according to state.
        menu.add(0, 1, 0, StringIds.stop)
            .setIcon(MapAppDrawableIds.icMenuInitial)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = requireContext()
        // Must be set here, before any progress update reads it for the free-space label.
        cacheRoot = MapAppUtils.getCacheRootDir(ctx)

        rootView = inflater.inflate(LayoutIds.fragmentBulkDownload, container, false)

        bulkDownloadProgressView = rootView.findViewById(ResourceIds.bulkDownloadProgressView)
        tvDetails = rootView.findViewById(ResourceIds.tvDetails)

        dfProgress = rootView.findViewById<CCirculaProgressView>(ResourceIds.dfProgress).apply {
            unitView?.text = "%"
            (valueView as ProgressValueView).colorRemain = ContextCompat.getColor(ctx, AppColors.remain)
        }
        dfTimeRemain = rootView.findViewById(ResourceIds.dfTimeRemain)
        dfTimeRemain.valueView.typeface = Typeface.DEFAULT_BOLD
        dfTilesCount = rootView.findViewById(ResourceIds.dfTilesCount)
        dfTilesCount.valueView.typeface = Typeface.DEFAULT_BOLD
        clTilesLoad = rootView.findViewById(ResourceIds.clTilesLoad)
        clTilesLoad.valueView.typeface = Typeface.DEFAULT_BOLD
        clTilesExisting = rootView.findViewById(ResourceIds.clTilesExisting)
        clTilesExisting.valueView.typeface = Typeface.DEFAULT_BOLD
        clTilesFailed = rootView.findViewById(ResourceIds.clTilesFailed)
        clTilesFailed.valueView.typeface = Typeface.DEFAULT_BOLD
        clBytesLoad = rootView.findViewById(ResourceIds.clBytesLoad)
        clBytesLoad.valueView.typeface = Typeface.DEFAULT_BOLD
        clFreeSpace = rootView.findViewById(ResourceIds.clFreeSpace)
        clFreeSpace.valueView.typeface = Typeface.DEFAULT_BOLD
        clNetSpeed = rootView.findViewById(ResourceIds.clNetSpeed)
        clNetSpeed.valueView.typeface = Typeface.DEFAULT_BOLD

        // Keeps the screen on while this view is shown unless the user turned the setting off; a
        // missing preference counts as on.
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                when (state) {
                    // Stops only when the downloader's current task is a CacheMapAreaTask; any
                    // other task leaves state and menu unchanged.
                    DownloadState.STOP -> {
                        val curr = downloadTask?.task
                        if (curr is CacheMapAreaTask) {
                            curr.stop()
                            state = if (curr.limit == -1L) {
                                DownloadState.DISABLED
                            } else {
                                DownloadState.RESTART
                            }
                            activity?.invalidateOptionsMenu()
                        }
                    }
                    DownloadState.RESTART -> {
                        task?.also { t ->
                            activity?.apply {
                                // Starts the previously bound task again through the downloader;
                                // any result other than -1 counts as started, and the action stays
                                // disabled until a task is bound.
                                val res = downloadTask?.startTask(this, parentFragmentManager, t)
                                if (res != -1) {
                                    state = DownloadState.DISABLED
                                    this.invalidateOptionsMenu()
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
            else -> return false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // The downloader is paused here and replaced by a new one in onResume.
        downloadTask?.pause()
    }

    override fun onDestroyView() {
        // The task outlives this view, so it must stop sending tile events here.
        task?.also { t ->
            if (t.listener === this) {
                t.listener = null
            }
        }
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(1)
        when (state) {
            BulkDownloadFragment.DownloadState.STOP -> {
                item.setIcon(MapAppDrawableIds.icStop)
                item.setTitle(StringIds.stop)
            }
            BulkDownloadFragment.DownloadState.RESTART -> {
                item.setIcon(MapAppDrawableIds.icRestart)
                item.setTitle(StringIds.restart)
            }
            // The title is kept; only the icon changes and the item stops responding.
            BulkDownloadFragment.DownloadState.DISABLED -> {
                item.setIcon(MapAppDrawableIds.icDisabled)
                item.setEnabled(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so the lateinit views exist before the new downloader can
        // trigger any callback that posts to them.
        downloadTask = TileDownloader(requireActivity(), progressListener, this)
    }

    /**
     * The tile callbacks below come from the bound task through its listener field and only
     * forward coordinates to the progress view.
     */
    override fun onTileLoaded(tx: Long, ty: Long, z: Int) {
        bulkDownloadProgressView.onTileLoaded(tx, ty, z)
    }

    override fun onSegmentStarted(ix: Int, tx: Long, ty: Long, toTx: Long, toTy: Long) {
        bulkDownloadProgressView.onTrackStats(ix, tx, ty, toTx, toTy)
    }

    override fun onTileFailed(tx: Long, ty: Long, ix: Int) {
        bulkDownloadProgressView.onTrackPoint(tx, ty, ix)
    }

    override fun onTileSaved(tx: Long, ty: Long, ix: Int, tfPath: String?) {
        bulkDownloadProgressView.onTrackMessage(tx, ty, ix, tfPath)
    }

    /**
     * Only an AbstractCacheTask is accepted; null or any other type returns false without touching
     * state.
     */
    private fun bindTask(task: DownloadTask?): Boolean {
        val loadTask = task as? AbstractCacheTask
        if (loadTask != null) {
            loadTask.listener = this

            // If the task already has stats, this draws its zoom and tile bounds so the view
            // starts with the area.
            loadTask.stats?.apply {
                bulkDownloadProgressView.onTrackStats(zoom, minX, minY, maxX, maxY)
            }

            this.task = loadTask

            // Posted so that the idle text, activity title and menu change run on the UI thread;
            // skipped if the activity is no longer alive.
            rootView.post {
                if (ActivityUtil.isAlive(activity)) {
                    tvDetails.setText(AppStrings.detailsIdle)
                    activity?.apply {
                        this.title = this@BulkDownloadFragment.task?.getDisplayName(this)
                    }
                    // A newly bound task is treated as running, so the menu offers stop again.
                    state = DownloadState.STOP
                    activity?.invalidateOptionsMenu()
                }
            }

            return true
        }

        return false
    }

    override fun onTaskUnavailable() {
        // Tries the task the downloader currently holds; when none can be bound, shows a toast and
        // closes the activity.
        if (bindTask(downloadTask?.task).not()) {
            Toast.makeText(activity, StringIds.noDownloadTask, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }
}
