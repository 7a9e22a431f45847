/*
 * Downloads every map tile inside a bounding box over a zoom range into the cache directory, for
 * the base layer and, when it has one, its parent layer. run waits for the tile server, counts the
 * tiles, then walks them with a radial tile iterator. For each tile, the iterator's callback
 * either submits a load task to the executor or counts a file already on disk, and load tasks
 * report back through onTileLoaded and onTileFailed. The counters are shared between the iterating
 * thread and the workers and are changed under the task's own lock. When iteration ends, the
 * executor is drained; then either a new pass starts with a fresh executor, or the result is
 * stored and the notification updated.
 */
package cachemap

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.CachedMapsListFragmentActivity
import com.miberen.mapapp.HandlerTileLoadTask
import app.util.StringUtils as HtmlUtils
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TileLoadTask
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TrackListener
import geo.BoundingBox
import res.AppStrings
import app.routes.CacheMapDatabase as CacheMapStore
import app.util.ActivityUtil
import app.util.ErrorLogger
import app.util.FileUtils
import app.util.Measurement
import util.RoutingInstruction
import util.TileIterator
import app.util.UnitFormatter
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A task to cache a tile map.
 */
class CacheMapAreaTask(
    startingActivity: Activity,
    val baseMapLayer: TiledMapLayer,
    private val bbox: BoundingBox,
    override val minZoom: Int,
    override val maxZoom: Int,
    private val scale: Float,
    override val limit: Long
) :
    AbstractCacheTask(startingActivity, TAG), TileLoadTask.Listener, RoutingInstruction.Listener {

    companion object {
        val tag: String
            get() = TAG

        private val TAG = CacheMapAreaTask::class.java.name
    }

    private var statusText: String? = null
    private var lastNotifyTime: Long = 0
    private var forceReload = false

    override var totalTiles: Long = 0L
    override var tilesLoaded: Long = 0L
    override var tilesExisting: Long = 0L
    override var tilesFailed: Long = 0L
    override var bytesLoaded: Long = 0L
    override var bytesPerSecond: Double = 0.0

    private val cacheDir: File = MapAppUtils.getCacheRootDir(context)

    private val wakeLock = Measurement()

    private val sizeEstimator = TileSizeEstimator()

    private val freeBytes = FileUtils.getBlockSize(cacheDir)

    init {
        // Tapping the task's notification opens the cached maps list; FLAG_ONE_SHOT lets the
        // pending intent be sent only once.
        val notificationIntent = Intent(context, CachedMapsListFragmentActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, notificationIntent,
            ActivityUtil.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
        )
        setPendingIntent(pendingIntent)
    }

    private val interruptionWatcher = RoutingInstruction(startingActivity, this)

    /**
     * Property initializers run in declaration order, so tileSource must be set before threadCount
     * and executor read it. Without a tile overlay, six threads run TileLoadTask downloads; with
     * one, a single thread runs HandlerTileLoadTask.
     */
    private var tileSource = baseMapLayer.getTileOverlay(startingActivity)
    private val threadCount = if (tileSource == null) 6 else 1
    private var executor = createExecutor(threadCount)

    private var listener2: TrackListener? = null
    override var listener: TrackListener?
        get() = listener2
        set(value) {
            listener2 = value
        }

    private var stats2: ZoomBounds? = null
    override var stats: ZoomBounds?
        get() = stats2
        set(value) {
            stats2 = value
        }

    override fun onStart() {
        statusText = context.getString(AppResourceIdsE.taskInterrupted)
        isCancelled = true
    }

    override fun onStop() {
        // not used
    }

    /**
     * Stopping the task marks it cancelled, which the iterator reads through isCancelled, and
     * keeps the interrupted text as the stored status.
     */
    override fun onCancel() {
        statusText = context.getString(AppResourceIdsE.taskInterrupted)
        isCancelled = true
    }

    /**
     * The name is the cache-map label followed by the layer's localized label.
     */
    override fun getDisplayName(ctx: Context): String {
        return "${ctx.getString(AppResourceIdsE.cacheMap)} ${baseMapLayer.getLocalizedLabel(ctx)}"
    }

    // The tiles report from the six download threads, so the counts are kept under one lock.
    @Synchronized
    override fun onTileFailed(tile: TileDescriptor) {
        tilesFailed++
        listener?.onTrackError(tile.x, tile.y, tile.zoom)
    }

    @Synchronized
    override fun onTileLoaded(tile: TileDescriptor, bytesRead: Int, errorCount: Int) {
        tilesLoaded++
        bytesLoaded += sizeEstimator.sizeOnDisk(freeBytes, bytesRead.toLong())
        // The file path is passed only when the tile file exists after the load; otherwise the
        // listener gets null.
        val file = tile.getFile(cacheDir)
        val track = if (file != null && file.exists()) file.absolutePath else null
        listener?.onTrackMessage(tile.x, tile.y, tile.zoom, track)
    }

    override fun run() {
        try {
            setRunning(true)
            // a restart (Stop/Restart) runs the task again after its executor was shut down, without the last run's status
            if (executor.isShutdown) {
                executor = createExecutor(threadCount)
                statusText = null
            }
            awaitTileServer(baseMapLayer)

            val tileIterator = TileIterator(
                TileIterator.Mode.RADIAL, baseMapLayer.projection?.copy()
            )
            var restart: Boolean
            var retries = 0
            val c = tileIterator.countTiles(bbox, minZoom, maxZoom, baseMapLayer.tileSizePx)
            // Each coordinate is queued once for the base layer and once for its parent, so with a
            // parent, 500 counted tiles give a total of 1000.
            totalTiles = if (baseMapLayer.parent != null) (c * 2) else c

            service.setMaxProgress(this@CacheMapAreaTask, totalTiles)
            restart = restartOnFailure
            do {
                // Counters restart at zero on each pass, so tiles fetched in an earlier pass are
                // then found on disk and counted as existing.
                tilesLoaded = 0L
                tilesExisting = 0L
                tilesFailed = 0L
                bytesLoaded = 0L
                tileIterator.iterate(
                    bbox, minZoom, maxZoom, object : TileIterator.Callback {

                        private fun queueTile(layer: TiledMapLayer, t: Long, l: Long, z: Int) {
                            // When the layer gives no cache path for this tile, the tile is
                            // skipped: nothing is queued or counted.
                            val cachePath = layer.getTileCachePath(t, l, z) ?: return
                            val tf = File(cacheDir, cachePath)
                            // A tile is downloaded only if the estimator accepts it and the file
                            // is missing or forceReload is set; otherwise its on-disk size is
                            // added as an existing tile.
                            if (sizeEstimator.shouldCache(layer, t, l, z) && (!tf.exists() || forceReload)) {
                                val td = TileDescriptor(layer, t, l, z)
                                val task = tileSource?.let { HandlerTileLoadTask(td, cacheDir, it, this@CacheMapAreaTask) }
                                    ?: TileLoadTask(td, cacheDir, this@CacheMapAreaTask)
                                executor.submit(task)
                                listener?.onTrackPoint(t, l, z)
                            } else {
                                // Uses the same monitor as the synchronized load callbacks, so
                                // this thread and the workers do not lose updates to the shared
                                // counters.
                                synchronized(this@CacheMapAreaTask) {
                                    tilesExisting++
                                    bytesLoaded += sizeEstimator.sizeOnDisk(freeBytes, tf.length())
                                }
                                listener?.onTrackMessage(t, l, z, tf.absolutePath)
                            }
                        }

                        override fun onZoomBounds(
                            z: Int,
                            minX: Long,
                            maxX: Long,
                            minY: Long,
                            maxY: Long
                        ) {
                            // Called once per zoom level before that level's tiles, so stats holds
                            // the range currently being queued.
                            stats = ZoomBounds(z, minX, maxX, minY, maxY)
                            listener?.onTrackStats(z, minX, minY, maxX, maxY)
                        }

                        override fun onTile(tx: Long, ty: Long, z: Int) {
                            queueTile(baseMapLayer, tx, ty, z)
                            if (baseMapLayer.parent != null) {
                                queueTile(baseMapLayer.parent!!, tx, ty, z)
                            }
                            // only notify once per second
                            val now = System.currentTimeMillis()

                            // Throttled by lastNotifyTime: a tile arriving 400 ms after the last
                            // update changes nothing visible.
                            if ((now - lastNotifyTime) >= 1000) {
                                val timeSpent =
                                    System.currentTimeMillis() - startTime

                                val msg: CharSequence
                                // After more than 100 loaded tiles and over a minute of work, the
                                // message shows the elapsed time instead of the counts.
                                msg = if (tilesLoaded > 100 && timeSpent > (1000 * 60)) {
                                    UnitFormatter.formatDuration(timeSpent, wakeLock).format(context)
                                } else {
                                    val progText = context.getString(
                                        AppResourceIdsE.tileProgress,
                                        tilesLoaded,
                                        tilesExisting,
                                        tilesFailed
                                    )
                                    HtmlUtils.fromHtml(progText)
                                }

                                // Progress is loaded plus existing tiles, measured against the
                                // total set in run.
                                val tot = tilesLoaded + tilesExisting
                                // Dividing by at least one second keeps early rates bounded:
                                // 200000 bytes after 0.4 s gives 200000 B/s, not 500000.
                                bytesPerSecond =
                                    bytesLoaded / Math.max(
                                        1.0,
                                        (System.currentTimeMillis() - startTime) / 1000.0
                                    )
                                service.updateProgress(this@CacheMapAreaTask, tot, msg)
                                lastNotifyTime = now
                            }
                        }

                        override fun onFinished() {
                            // retries is counted before the check below, so maxRetries 3 allows
                            // three passes in total. After passes one and two, retries is 1 and 2;
                            // after pass three it is 3 and the loop ends.
                            retries++
                            executor.shutdown()

                            // Wait until all threads are finish
                            while (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                                ErrorLogger.info("awaiting termination...")
                            }
                            // The outer do-while reads this value to decide on another pass; a stopped task
                            // stores what it fetched instead.
                            restart = (totalTiles > (tilesLoaded + tilesExisting) && retries < maxRetries &&
                                    !this@CacheMapAreaTask.isCancelled)

                            if (restart) {
                                // Another pass needs a new executor because the old one is shut
                                // down, and startTime is reset so the rate and time estimates
                                // cover this pass only.
                                executor = createExecutor(threadCount)
                                startTime = System.currentTimeMillis()

                                service.updateProgress(
                                    this@CacheMapAreaTask,
                                    (tilesLoaded + tilesExisting),
                                    context.getString(AppStrings.retrying)
                                )
                            } else {
                                setRunning(false)
                                val cacheMapStore = CacheMapStore.getInstance(context)
                                // A text already set by onStart or onCancel is kept. Otherwise a
                                // cancelled run stores the cancelled text and a normal run stores
                                // null.
                                if (statusText == null) {
                                    statusText =
                                        if (this@CacheMapAreaTask.isCancelled) context.getString(AppResourceIdsE.cancelled) else null
                                }

                                // The summary is stored once, after the last pass, with that
                                // pass's counters.
                                cacheMapStore.addCachedMap(
                                    context,
                                    limit,
                                    statusText,
                                    baseMapLayer.timestamp,
                                    minZoom,
                                    maxZoom,
                                    totalTiles,
                                    tilesLoaded,
                                    tilesExisting,
                                    tilesFailed,
                                    bytesLoaded
                                )

                                updateNotification()
                            }
                        }

                        // Reports the task's cancelled flag to the iterator.
                        override fun isCancelled(): Boolean {
                            return this@CacheMapAreaTask.isCancelled
                        }
                    })
            } while (restart)
        } finally {
            interruptionWatcher?.dispose()
            // Runs even when a pass throws, so an exception does not leave the task marked
            // running.
            setRunning(false)
        }
    }
}
