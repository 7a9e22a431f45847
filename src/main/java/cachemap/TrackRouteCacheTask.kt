/*
 * Caches the map tiles along a stored route or track for one layer over a zoom range. At
 * construction it checks the type, loads the path's points and checks their count, then builds a
 * TileRangeCalculator that yields the tiles for the path at each zoom level. run counts the tiles
 * and waits for the tile server. It then queues each tile, level by level, either as a load task
 * on the executor or as an existing file, drains the executor and retries while tiles are missing.
 * Load tasks call onTileLoaded and onTileFailed from worker threads; these callbacks and queueTile
 * change the counters under the task's own lock, and the callbacks report progress per tile.
 */
package cachemap

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.HandlerTileLoadTask
import app.util.StringUtils as HtmlUtils
import com.miberen.mapapp.MapAppUtils
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TileLoadTask
import com.miberen.mapapp.TiledMapLayer
import geo.TilePoint
import com.miberen.mapapp.projection.DefaultProjection
import res.AppStrings
import app.routes.AppDatabase
import app.routes.CacheMapDatabase as CacheMapStore
import app.routes.LayerManager
import app.routes.RouteStore
import app.util.ErrorLogger
import app.util.FileUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Cache the tiles along a route or track.
 *
 * @param startingActivity The [Activity] that queues the task.
 * @param type Either Route or Track
 * @param layerId The id of the [TiledMapLayer] to use.
 *
 */
@Suppress("BlockingMethodInNonBlockingContext")
class TrackRouteCacheTask(
    startingActivity: Activity,
    private val type: CacheMapType,
    layerId: Long,
    override val minZoom: Int,
    override val maxZoom: Int,
    private val scale: Float,
    trackId: Long,
    override val limit: Long,
    private val tileMode: Int
) : AbstractCacheTask(startingActivity, "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2"),
    TileLoadTask.Listener {

    companion object

    private val cacheDir = MapAppUtils.getCacheRootDir(context)

    private val sizeEstimator = TileSizeEstimator()

    /**
     * Only Route and Track are accepted; any other type fails construction with
     * IllegalArgumentException.
     */
    init {
        if (type != CacheMapType.Route && type != CacheMapType.Track) {
            throw IllegalArgumentException("unsupported type!")
        }
    }

    private val appContext = startingActivity.applicationContext
    private var forceReload = false

    private val freeBytes = FileUtils.getBlockSize(cacheDir)

    /**
     * The layer lookup must succeed; a missing layer fails construction with a
     * NullPointerException.
     */
    private val mapLayer = LayerManager.getInstance(appContext).getLayer(startingActivity, layerId)!!

    /**
     * This initializer runs before the init block below, which relies on points being loaded.
     */
    private val points = TileSizeEstimator.loadPoints(appContext, type, trackId)
        ?: throw IllegalStateException("no points for the given track/route!")

    private var trackName: String? = null
    private var submittedTasks = 0

    override var totalTiles: Long = 0L
    override var tilesLoaded: Long = 0L
    override var tilesExisting: Long = 0L
    override var tilesFailed: Long = 0L
    override var bytesLoaded: Long = 0L
    override var bytesPerSecond: Double = 0.0

    init {
        // At least two points are required, so an empty or one-point path fails construction.
        if (points.size < 2) {
            throw IllegalStateException("no points for the given track/route!")
        }

        // The name comes from the route store or the track database and stays null if no entry has
        // that id.
        when (type) {
            CacheMapType.Route -> trackName = RouteStore.getInstance(appContext).getRoute(trackId)?.name
            CacheMapType.Track -> trackName = AppDatabase.getInstance(appContext).getTrack(trackId)?.name
            else -> {}
        }
    }

    /**
     * A layer without its own projection falls back to DefaultProjection.
     */
    private val tileRanges = TileRangeCalculator(
        points, mapLayer.tileSizePx, mapLayer.projection ?: DefaultProjection()
    )

    private var tileSource = mapLayer.getTileOverlay(startingActivity)
    private val threadCount = if (tileSource == null) 6 else 1
    private var executor: ExecutorService

    /**
     * Created here, after tileSource and threadCount, because initializers and init blocks run in
     * declaration order.
     */
    init {
        executor = createExecutor(threadCount)
    }

    /**
     * Queues a download when the estimator accepts the tile and the file is missing or forceReload
     * is set; otherwise the tile counts as existing, with its size on disk. A null cache path
     * skips the tile without counting it.
     */
    private fun queueTile(layer: TiledMapLayer, t: Long, l: Long, z: Int) {
        val cachePath = layer.getTileCachePath(t, l, z) ?: return
        val tf = File(cacheDir, cachePath)
        if (sizeEstimator.shouldCache(layer, t, l, z) && (!tf.exists() || forceReload)) {
            val td = TileDescriptor(layer, t, l, z)
            // With a tile overlay, the load goes through HandlerTileLoadTask; otherwise a logged
            // TileLoadTask downloads the tile.
            val task = tileSource?.let {
                HandlerTileLoadTask(
                    td, cacheDir, it, this
                )
                        as TileLoadTask
            } ?: run {
                ErrorLogger.info("Downloading tile $td")
                TileLoadTask(
                    td, cacheDir, this
                )
            }
            // submittedTasks only feeds the summary log line written after the last pass.
            submittedTasks++
            executor.execute(task)
        } else {
            // Shares the task's monitor with the synchronized callbacks that the workers call.
            synchronized(this) {
                tilesExisting++
                bytesLoaded += sizeEstimator.sizeOnDisk(freeBytes, tf.length())
            }
        }
    }

    /**
     * Produces the cache-along label followed by route or track in parentheses.
     */
    override fun getDisplayName(ctx: Context): String {
        return StringBuilder().apply {
            append(ctx.getString(AppResourceIdsE.cacheAlong))
            append(" (")
            when (type) {
                CacheMapType.Route -> append(ctx.getString(AppStrings.route))
                CacheMapType.Track -> append(ctx.getString(AppStrings.track))
                else -> {}
            }
            append(")")
        }.toString()
    }

    override fun run() {
        // Tile counters are reset at the start of each pass, so tiles loaded in earlier passes
        // count as existing.
        submittedTasks = 0

        var retries = 0
        var restart = restartOnFailure

        // The total is computed once for all passes, before the task is marked running.
        totalTiles = tileRanges.countTiles(minZoom, maxZoom, tileMode)
        service.setMaxProgress(this, totalTiles)
        try {
            setRunning(true)
            // a restart (Stop/Restart) runs the task again after its executor was shut down
            if (executor.isShutdown) executor = createExecutor(threadCount)
            awaitTileServer(mapLayer)

            do {
                tilesLoaded = 0L
                tilesExisting = 0L
                tilesFailed = 0L
                bytesLoaded = 0L
                for (z in minZoom..maxZoom) {
                    // The north-west corner of the path's bounding box gives minT and the
                    // south-east corner gives maxT. These bounds go to stats and the listener
                    // before the level's tiles are queued.
                    val filter = tileRanges.boundingBox

                    val minT = tileRanges.projection.latLonToTile(
                        filter.latNorth, filter.lonWest, z, tileRanges.tileSize, TilePoint()
                    )
                    val minX = minT.x
                    val minY = minT.y
                    val maxT = tileRanges.projection.latLonToTile(
                        filter.latSouth, filter.lonEast, z, tileRanges.tileSize, TilePoint()
                    )

                    val maxX = maxT.x
                    val maxY = maxT.y
                    stats = ZoomBounds(z, minX, maxX, minY, maxY)
                    listener?.onTrackStats(z, minX, minY, maxX, maxY)

                    // Uses the same tileMode that countTiles used for the total.
                    tileRanges.getTiles(z, tileMode).forEach {
                        queueTile(mapLayer, it.x, it.y, it.zoom)
                    }
                }
                // shutdown accepts no new tasks but lets queued ones finish. The loop waits in
                // 25-second steps until all workers are done, so the counters are final for the
                // retry check.
                executor.shutdown()

                // Wait until all threads are finish
                while (!executor.awaitTermination(25, TimeUnit.SECONDS)) {
                    ErrorLogger.info("await termination...")
                }

                restart = false
                // retries is checked before it is incremented. With maxRetries 3 this allows up to
                // four passes in total, and with 0 only one; a stopped task makes none.
                if (totalTiles > tilesLoaded + tilesExisting && retries < maxRetries && !isCancelled) {
                    retries++
                    restart = true
                    // A shut-down executor cannot be reused, so each extra pass gets a new one,
                    // and resetting startTime restarts the rate measurement.
                    executor = createExecutor(threadCount)
                    startTime = System.currentTimeMillis()

                    service.updateProgress(
                        this@TrackRouteCacheTask, (
                                tilesLoaded + tilesExisting),
                        context.getString(AppStrings.retrying)
                    )
                }
            } while (restart)

            ErrorLogger.info(
                "submittedTasks: $submittedTasks, tilesLoaded: $tilesLoaded, tilesExisting: $tilesExisting, " +
                        "tilesFailed: $tilesFailed"
            )
            val cacheMapStore = CacheMapStore.getInstance(context)
            // A cancelled run is stored with the cancelled text, and a completed one with a null
            // status.
            val statusText = if (isCancelled) context.getString(AppResourceIdsE.cancelled) else null
            cacheMapStore.addCachedMap(
                context,
                limit,
                statusText,
                mapLayer.timestamp,
                minZoom,
                maxZoom,
                totalTiles,
                tilesLoaded,
                tilesExisting,
                tilesFailed,
                bytesLoaded
            )
            setRunning(false)
            updateNotification()
        } catch (e: Exception) {
            // Any exception ends the run and is only logged.
            ErrorLogger.logException(e)
        }
    }

    /**
     * Notify the user about the progress
     */
    private fun reportProgress() {
        // Called from the synchronized callbacks, so the counts in the message are read under the
        // lock.
        val progText =
            context.getString(AppResourceIdsE.tileProgress, tilesLoaded, tilesExisting, tilesFailed)

        val msg = HtmlUtils.fromHtml(progText)
        // Progress here counts loaded plus existing tiles, like the retry update.
        service.updateProgress(this@TrackRouteCacheTask, tilesLoaded + tilesExisting, msg)
        ErrorLogger.info("reportProgress: $tilesLoaded")
    }

    /**
     * Called if the tile could not be loaded.
     */
    @Synchronized
    override fun onTileFailed(tile: TileDescriptor) {
        tilesFailed++
        reportProgress()
        listener?.onTrackError(tile.x, tile.y, tile.zoom)
    }

    /**
     * Callback for the TileLoadTask.Listener interface.
     *
     * [TileLoadTask] instances will get the self reference as the listener to report back the
     * loaded state of the current tile.
     */
    @Synchronized
    override fun onTileLoaded(tile: TileDescriptor, bytesRead: Int, errorCount: Int) {
        tilesLoaded++
        bytesLoaded += sizeEstimator.sizeOnDisk(freeBytes, bytesRead.toLong())
        val timeSpent = System.currentTimeMillis() - startTime

        // Dividing by at least one second bounds early rates: 300000 bytes after 0.5 s gives
        // 300000 B/s rather than 600000.
        bytesPerSecond = bytesLoaded / Math.max(1.0, (timeSpent / 1000.0))
        reportProgress()
        val file = tile.getFile(cacheDir)
        // The path is sent only when the tile file exists after loading; otherwise the listener
        // gets null.
        val track = if (file != null && file.exists()) file.absolutePath else null
        listener?.onTrackMessage(tile.x, tile.y, tile.zoom, track)
    }
}
