/*
 * Holds the shared state and helpers for tile-caching tasks. Subclasses supply the tile counters
 * and the zoom range. This class reads the retry preference once at construction, creates worker
 * pools, waits for a layer's tile server before downloads start, and picks the final notification
 * status from the counters. The same counters drive both the remaining-time estimate and the
 * finish check, so subclasses must keep them current as tiles complete.
 */
package cachemap

import android.app.Activity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TrackListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Abstract base class for DownloadTasks that cache a map
 */
abstract class AbstractCacheTask(startingActivity: Activity, id: String) : DownloadTask(startingActivity, id) {

    protected val maxRetries: Int
    abstract val limit: Long

    abstract val tilesLoaded: Long
    abstract val tilesExisting: Long
    abstract val tilesFailed: Long

    abstract val totalTiles: Long

    /**
     * Takes the average milliseconds per loaded tile, using integer division, and multiplies it by
     * the tiles still missing. For example, 60000 ms for 30 tiles gives 2000 ms each, and 100
     * missing tiles then give 200000 ms. A value of -1 means there is no estimate yet.
     */
    val estimatedTimeLeft: Long
        get() {
            return if (tilesLoaded > 0L && startTime > 0L) {
                val t = (System.currentTimeMillis() - startTime) / tilesLoaded
                ((totalTiles - tilesLoaded) * t)
            } else -1L
        }

    abstract val bytesLoaded: Long
    abstract val bytesPerSecond: Double

    private val lastUpdate = -1L

    open var listener: TrackListener? = null

    abstract val minZoom: Int

    abstract val maxZoom: Int

    open var stats: ZoomBounds? = null

    protected val restartOnFailure: Boolean

    /**
     * The preference defaults to true, which makes maxRetries 3; turning the preference off makes
     * it 0.
     */
    init {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(startingActivity.applicationContext)
        restartOnFailure = sharedPrefs.getBoolean("cb_cachemap_restart_on_failures", true)
        maxRetries = if (restartOnFailure) 3 else 0
    }

    /**
     * A shut-down pool cannot take new work, so subclasses call this again for each retry pass and
     * each restart.
     */
    protected fun createExecutor(workerCount: Int): ExecutorService {
        val executor = Executors.newFixedThreadPool(workerCount)
        return executor
    }

    /**
     * Asks the map server for the layer's tile server, as a map showing the layer does ([TiledMapLayer.checkForUpdate]),
     * and waits for its answer, so the tiles have their URLs also when no map shows the layer.
     */
    protected fun awaitTileServer(layer: TiledMapLayer) {
        val answered = CountDownLatch(1)
        val listener = object : TiledMapLayer.TileLoadListener {
            override fun onError(layer: TiledMapLayer, error: TiledMapLayer.TileLoadListener.ErrorType, message: String?) =
                answered.countDown()

            override fun onWarning(layer: TiledMapLayer, message: String?) = answered.countDown()
        }
        // Waits only when checkForUpdate returns true. An error or warning callback releases the
        // latch; otherwise the task goes on after 30 seconds.
        if (layer.checkForUpdate(context, listener)) answered.await(30, TimeUnit.SECONDS)
    }

    /**
     * Check/update the notification
     */
    protected fun updateNotification() {
        // Existing tiles count as done, so a run that found every tile already cached finishes
        // successfully. Cancellation takes precedence over both other states.
        val done = totalTiles <= tilesLoaded + tilesExisting
        val statusStringId = when {
            isCancelled -> AppResourceIdsE.cancelled  // cancelled
            done -> AppResourceIdsE.finished // finished successfully
            else -> AppResourceIdsE.finishedWithErrors // error
        }
        service.onTaskFinished(this, statusStringId, done)
    }

    /**
     * Holds the tile index range covered at one zoom level, published through stats while tiles
     * are queued.
     */
    class ZoomBounds(val zoom: Int, val minX: Long, val maxX: Long, val minY: Long, val maxY: Long)
}
