/*
 * Runs tile loading on a bounded thread pool and keeps a map from tile key to task for requests
 * still in flight, so the same tile is not submitted twice and outstanding work can be cancelled.
 * requestTile wraps a TileLoader in a TileTask and submits it only for keys not already pending,
 * and removeTile drops a key again. A zoom change reported to onTileRequest, stopPendingRequests
 * and setThreadCount all cancel pending tasks and clear the map; the last two may also replace the
 * executor. Every write to pendingTiles takes the instance lock.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLogger
import java.io.File
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MapTileRenderExecutor(ctx: Context, private val memCache: MemoryTileCache, sdcardRoot: File, appCacheRoot: File,
                            maxPoolSize: Int, threadCount: Int) : BaseTileCache(appCacheRoot, sdcardRoot) {
    private val maxPoolSize: Int = maxPoolSize

    /**
     * Insertion-ordered map from tile key to task. It holds only tasks whose execute call returned
     * without being rejected.
     */
    private val pendingTiles = LinkedHashMap<String, TileTask>()

    private val appContext: Context = ctx.applicationContext

    private var executor: ThreadPoolExecutor? = null
    var threadCount: Int = threadCount
        private set

    private var stopped = false

    /**
     * Zoom level of the previous onTileRequest call, or -1 until the first call.
     */
    private var lastZoomLevel = -1

    init {
        executor = createThreadPoolExecutor(threadCount)
    }

    private fun createThreadPoolExecutor(numberOfThreads: Int): ThreadPoolExecutor {
        ErrorLogger.log("createThreadPoolExecutor: numberOfThreads -> $numberOfThreads")
        // Example with threadCount 2 and maxPoolSize 4: the first 2 tasks start core threads, the
        // next 8 wait in the queue, the next 2 start extra threads up to 4, and any further task
        // reaches the rejection handler. Extra threads exit after 45 idle seconds.
        return ThreadPoolExecutor(
            numberOfThreads,
            maxPoolSize, 45L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(maxPoolSize * 2),
            { newThread(it) },
            object : ThreadPoolExecutor.DiscardOldestPolicy() {
                override fun rejectedExecution(r: Runnable, e: ThreadPoolExecutor) {
                    if (!e.isShutdown) {
                        // Drops the oldest queued task to make room and forgets its key so that
                        // tile can be requested again, then retries the new task. After shutdown
                        // the new task is silently dropped.
                        val oldest = e.queue.poll()
                        synchronized(this@MapTileRenderExecutor) {
                            (oldest as? TileTask)?.let { pendingTiles.values.remove(it) }
                        }
                        e.execute(r)
                    }
                }
            }
        )
    }

    private fun newThread(runnable: Runnable): Thread {
        return Thread(runnable)
    }

    private fun submitRequest(tile: TileDescriptor, callback: OverlayListener) {
        getCacheFile(tile)?.let {
            val tl = TileLoader(appContext, this, tile, it, callback)
            val tt = TileTask(tl)
            try {
                executor?.execute(tt)
                // The key is recorded only after execute returns, so a rejected task is never
                // counted as pending.
                pendingTiles[tile.getKey()] = tt
            } catch (e: RejectedExecutionException) {
                ErrorLogger.logError(e)
            }
        }
    }

    /**
     * Cancels previously requested tiles, as soon as there is a new zoom-level to process.
     */
    @Synchronized
    private fun cancelPendingTiles() {
        try {
            try {
                for (task in pendingTiles.values) {
                    // Passing false asks for no interrupt, so tasks already running carry on;
                    // remove takes a task out of the queue if it has not started yet.
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (e: ConcurrentModificationException) {
                ErrorLogger.logError(e)
            }
            pendingTiles.clear()
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    override fun onTileRequest(l: Long, t: Long, zoomLevel: Int) {
        // Cancels only on a real change: requests at zoom 12 then 13 cancel pending tiles, while
        // the very first request only records its level.
        if (lastZoomLevel != -1 && lastZoomLevel != zoomLevel) {
            cancelPendingTiles()
        }
        lastZoomLevel = zoomLevel

    }

    override fun getPendingTiles(): Collection<TileTask> {
        // Returns the map's live values view, not a copy.
        return pendingTiles.values
    }

    override fun getPendingTileCount(): Int {
        return pendingTiles.size
    }

    fun removeTile(tile: TileDescriptor) {
        if (!stopped) {
            synchronized(this) {
                // Dropping the key lets a later requestTile for the same tile submit it again. The
                // stopped flag is read before the lock is taken.
                pendingTiles.remove(tile.getKey())
            }
        }
    }

    @Synchronized override fun requestTile(tile: TileDescriptor, callback: OverlayListener) {
        if (stopped)
            return

        val key = tile.getKey()
        if (!pendingTiles.containsKey(key)) {
            submitRequest(tile, callback)
        }
    }

    fun notifyFailed(callback: OverlayListener, i: Int, tile: TileDescriptor) {
        if (stopped) {
            return
        }

        callback.notifyChanged(3, tile)
    }

    fun setThreadCount(j: Int) {
        // Passing the current count does nothing. Otherwise pending tasks are cancelled and the
        // old pool is shut down, so its threads exit once idle, and a new pool with j core threads
        // replaces it. If j exceeds maxPoolSize, the ThreadPoolExecutor constructor throws
        // IllegalArgumentException.
        if (j != threadCount) {
            stopPendingRequests(false)
            threadCount = j
            executor?.shutdown()
            executor = createThreadPoolExecutor(j)
        }
    }

    /**
     * Terminates all pending tasks and shuts down.
     */
    @Synchronized override fun shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running workers and empties the queue. Once executor is null,
            // the executor?. calls elsewhere do nothing until setThreadCount or a restart builds a
            // new pool.
            executor!!.shutdownNow()
            executor!!.purge()
            executor = null
        }
    }

    /**
     * Stops all pending requests for tiles.
     *
     * @param restart If set to <code>true</code> the thread pool executor is re-instantiated.
     */
    @Synchronized override fun stopPendingRequests(restart: Boolean) {
        ErrorLogger.log("MapTileRenderExecutor#stopPendingRequests: restart=$restart")
        try {
            // stopped is true only while this method runs, which makes requestTile and removeTile
            // return early. The finally block resets it even if cancelling throws.
            stopped = true
            try {
                for (task in pendingTiles.values) {
                    task.cancel(false)
                    executor?.remove(task)
                }
            } catch (e: ConcurrentModificationException) {
                ErrorLogger.logError(e)
            }

            pendingTiles.clear()
            // purge clears cancelled tasks that are still sitting in the queue.
            executor?.purge()

            if (restart) {
                executor?.shutdown()
                // The new pool keeps the current threadCount, and the old pool still finishes the
                // work it has already started.
                executor = createThreadPoolExecutor(threadCount)
            }
        } finally {
            stopped = false
        }
    }

    companion object {
    }
}
